package app.brarolor.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Refreshes the installed backup vendors and hands the list to Settings through [backupVendors]. */
internal suspend fun loadBackupVendors(
    dependencies: AppDependencies,
    backupVendors: State<List<BackupUiDependencies>>,
) {
    refreshBackupVendors(dependencies)
    val loaded = dependencies.backupVendors.value
    // Set only on a change, so the effect keyed on this list settles.
    if (loaded != backupVendors.value) (backupVendors as? MutableState)?.value = loaded
}
