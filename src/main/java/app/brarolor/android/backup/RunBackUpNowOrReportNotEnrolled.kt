/*
 * Runs a backup only when enrolled and otherwise reports a not-enrolled failure, based solely on
 * the boolean returned by runBackUpNowIfEnrolled.
 */
package app.brarolor.android.backup

import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R

/**
 * Runs [runBackUpNowIfEnrolled] and reports a not-enrolled failure to
 * the flow when no backup was run.
 */
suspend fun runBackUpNowOrReportNotEnrolled(
    settingsFlow: DeviceBackupSettingsFlow,
    strings: StringProvider,
    stateStore: DataStorePreferencesBackupStateStore,
    runtime: SuspendLazy<VendorRuntime>,
    manifest: BackupOperatorManifest,
) {
    val ran = runBackUpNowIfEnrolled(
        stateStore = stateStore,
        runtime = runtime,
        manifest = manifest,
        settingsFlow = settingsFlow,
        strings = strings,
    )
    // Only a false return triggers this report. A true return adds nothing to the flow here.
    if (!ran) {
        settingsFlow.reportFailed(strings.get(R.string.backup_error_not_enrolled))
    }
}
