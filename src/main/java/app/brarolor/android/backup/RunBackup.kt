package app.brarolor.android.backup

import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import java.util.concurrent.CancellationException

/**
 * Runs one backup pass, [pass], under the settings flow: running while it goes, then the stored
 * state's status, or the failure's message (the generic one when it has none).
 */
suspend fun runBackup(
    settingsFlow: DeviceBackupSettingsFlow,
    strings: StringProvider,
    pass: suspend () -> BackupRunResult,
) {
    settingsFlow.markRunning()
    try {
        pass()
        settingsFlow.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        settingsFlow.reportFailed(e.message ?: strings.get(R.string.backup_error_generic_failed))
    }
}

/** Backs up now when the vendor's terms were accepted; false, running nothing, when they weren't. */
suspend fun runBackUpNowIfEnrolled(
    stateStore: DataStorePreferencesBackupStateStore,
    runtime: SuspendLazy<VendorRuntime>,
    manifest: BackupOperatorManifest,
    settingsFlow: DeviceBackupSettingsFlow,
    strings: StringProvider,
): Boolean {
    if (stateStore.load()?.acceptedTermsId == null) return false
    runBackup(settingsFlow, strings) {
        val vendor = runtime.get()
        vendor.repository.backUp(manifest, vendor.keyMaterial)
    }
    return true
}
