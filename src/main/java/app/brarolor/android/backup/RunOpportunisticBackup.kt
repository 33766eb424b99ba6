package app.brarolor.android.backup

import app.brarolor.android.backup.ui.BackupRunConditions
import app.brarolor.android.backup.ui.BackupSchedule
import app.brarolor.android.backup.ui.DeviceBackupSettingsFlow
import app.brarolor.android.recovery.StringProvider

import java.time.Duration
import java.time.Instant

/**
 * Loads the persisted state, asks [schedule] whether an opportunistic
 * run is permitted under the current conditions and, if so, runs
 * [runBackUpNowIfEnrolled]. Returns without doing anything when there
 * is no persisted state.
 */
suspend fun runOpportunisticBackup(
    stateStore: DataStorePreferencesBackupStateStore,
    schedule: BackupSchedule,
    runConditions: () -> BackupRunConditions,
    jitter: Duration,
    runtime: SuspendLazy<VendorRuntime>,
    manifest: BackupOperatorManifest,
    settingsFlow: DeviceBackupSettingsFlow,
    strings: StringProvider,
) {
    val persisted = stateStore.load() ?: return
    // Skip when terms haven't been accepted yet or an operation or
    // payment is still pending.
    if (persisted.acceptedTermsId == null) return
    if (persisted.pendingOperation != null || persisted.pendingPayment != null) return

    // This stays null when no success was ever recorded.
    val lastSuccess = persisted.lastSuccessAtEpochSeconds?.let(Instant::ofEpochSecond)
    // runConditions is called only after the cheap stored-state checks have passed.
    if (!schedule.permitsOpportunisticRun(
            conditions = runConditions(),
            jitter = jitter,
            lastSuccessAt = lastSuccess,
        )
    ) {
        return
    }
    // The boolean result is ignored, so an opportunistic run never reports a not-enrolled failure,
    // unlike runBackUpNowOrReportNotEnrolled.
    runBackUpNowIfEnrolled(stateStore, runtime, manifest, settingsFlow, strings)
}
