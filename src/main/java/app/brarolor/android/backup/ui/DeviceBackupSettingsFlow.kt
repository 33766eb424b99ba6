package app.brarolor.android.backup.ui

import app.brarolor.android.backup.BackupStateStore
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One backup vendor's settings screen state, rebuilt from the stored state on [refresh]; a
 * reported failure stands until the next run starts.
 */
class DeviceBackupSettingsFlow(private val stateStore: BackupStateStore) {
    private val mutableStatus = MutableStateFlow<DeviceBackupStatus>(DeviceBackupStatus.NotEnrolled)
    private var failure: String? = null

    /** The current status. */
    val status: StateFlow<DeviceBackupStatus> = mutableStatus

    /** A pass has started. */
    fun markRunning() {
        failure = null
        mutableStatus.value = DeviceBackupStatus.Running
    }

    /** The pass failed with [message]; [refresh] keeps showing it. */
    fun reportFailed(message: String) {
        failure = message
        mutableStatus.value = DeviceBackupStatus.Failed(message)
    }

    /** Rebuilds the status from the stored state. */
    suspend fun refresh() {
        val state = stateStore.load()
        mutableStatus.value = when {
            state?.acceptedTermsId == null -> DeviceBackupStatus.NotEnrolled
            failure != null -> DeviceBackupStatus.Failed(failure!!)
            state.pendingPayment != null -> DeviceBackupStatus.PaymentRequired
            else -> DeviceBackupStatus.Idle(state.lastSuccessAtEpochSeconds?.let(Instant::ofEpochSecond))
        }
    }
}
