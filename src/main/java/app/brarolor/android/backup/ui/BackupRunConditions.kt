package app.brarolor.android.backup.ui

/** The device's state when an opportunistic run is considered. */
data class BackupRunConditions(
    val isOnWifi: Boolean,
    val isCharging: Boolean,
)
