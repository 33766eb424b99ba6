package app.brarolor.android.backup

/** The seat type tag for backup seats (`storage.backup`). */
const val BACKUP_SEAT_TYPE: String = "storage.backup"
