package app.brarolor.android.backup

import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.recovery.StringProvider

/**
 * Hands [runBackup] a closure that resolves the [VendorRuntime] and
 * calls `repository.retry(...)` for the manifest's component on each
 * invocation.
 */
suspend fun runBackupWithRetry(
    settingsFlow: DeviceBackupSettingsFlow,
    strings: StringProvider,
    runtime: SuspendLazy<VendorRuntime>,
    manifest: BackupOperatorManifest,
) {
    // A closure is passed rather than a result, so runBackup decides when to invoke the retry, and
    // each invocation resolves the runtime.
    runBackup(
        settingsFlow = settingsFlow,
        strings = strings,
    ) { retryBackupFromRuntime(runtime, manifest) }
}
