package app.brarolor.android

import androidx.compose.runtime.State

/** Loads the installed backup vendors; the device backup part brings them, so there are none yet. */
internal suspend fun loadBackupVendors(
    dependencies: AppDependencies,
    backupVendors: State<List<BackupUiDependencies>>,
) {}
