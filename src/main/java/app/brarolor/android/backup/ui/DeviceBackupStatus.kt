package app.brarolor.android.backup.ui

import java.time.Instant

/** One vendor's backup state as the settings screens show it. */
sealed class DeviceBackupStatus {
    /** Terms not accepted: the vendor needs enrolment. */
    data object NotEnrolled : DeviceBackupStatus()

    /** A pass is in flight. */
    data object Running : DeviceBackupStatus()

    /** Enrolled; [backedUpAt] is the last success, null before the first. */
    data class Idle(val backedUpAt: Instant?) : DeviceBackupStatus()

    /** Enrolled, but the last success is older than the schedule allows. */
    data class Stale(val lastCompletedAt: Instant?) : DeviceBackupStatus()

    /** The vendor's offer is paid and there is no entitlement. */
    data object PaymentRequired : DeviceBackupStatus()

    /** The last pass failed with [message]. */
    data class Failed(val message: String) : DeviceBackupStatus()
}
