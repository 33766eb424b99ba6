package app.brarolor.android.backup.ui

/** One thing a backup vendor discloses before enrolment; its members come with the device backup part. */
class BackupDisclosureItem
