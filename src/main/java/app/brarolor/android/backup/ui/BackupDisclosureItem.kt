package app.brarolor.android.backup.ui

/** One thing a backup vendor discloses before enrolment: a localised [label] and the vendor's [value]. */
data class BackupDisclosureItem(
    val id: String,
    val label: String,
    val value: String,
)
