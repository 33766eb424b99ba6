/*
 * Erases the vendor snapshot, then updates local backup state. Control runs in a fixed order: mark
 * the flow running, erase, load state, delete sealed files, save. Any exception turns into a
 * failure report, and the flow is refreshed last in every case.
 */
package app.brarolor.android.backup

import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R

import java.io.File

/**
 * Erases the vendor-side snapshot, deletes the sealed files of any
 * pending operation or payment and records the Erasure Receipt.
 */
suspend fun eraseSnapshotAndRecord(
    settingsFlow: DeviceBackupSettingsFlow,
    runtime: SuspendLazy<VendorRuntime>,
    stateStore: DataStorePreferencesBackupStateStore,
    strings: StringProvider,
) {
    settingsFlow.markRunning()
    try {
        val vendor = runtime.get()
        // The erase happens before any local change, so if it throws, no sealed file is deleted
        // and no state is saved.
        val receipt = vendor.client.eraseSnapshot(ErasureScope.All)
        // With no stored state, a default PersistedBackupState receives the receipt.
        val current = stateStore.load() ?: PersistedBackupState()
        // A file is deleted only if it exists, and a false result from delete is ignored.
        current.pendingOperation?.let { File(it.sealedFilePath).takeIf(File::exists)?.delete() }
        current.pendingPayment?.let { File(it.sealedFilePath).takeIf(File::exists)?.delete() }
        // Keeps the first two fields, clears the next three and stores the receipt.
        val updated = current.copy(
            current.component1(),
            current.component2(),
            null,
            null,
            null,
            PersistedErasureReceipt(
                receiptId = receipt.receiptId,
                acknowledgedAtEpochSeconds = receipt.acknowledgedAt.epochSecond,
                completionCommittedAtEpochSeconds = receipt.completionCommittedBy.epochSecond,
                coveredScope = receipt.coveredScope,
                excludedScope = receipt.excludedScope,
                termsId = receipt.termsId,
            ),
        )
        stateStore.save(updated)
    } catch (error: Exception) {
        // A null exception message falls back to the localized erase-failed string.
        settingsFlow.reportFailed(error.message ?: strings.get(R.string.backup_error_erase_failed))
    } finally {
        // Runs after both success and failure, so the flow shows the outcome.
        settingsFlow.refresh()
    }
}
