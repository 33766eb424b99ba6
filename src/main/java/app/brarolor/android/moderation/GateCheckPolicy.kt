package app.brarolor.android.moderation

import java.time.Duration

/**
 * Client-side timing for gate-checks.
 */
data class GateCheckPolicy(
    /** Interval between regular gate-checks. */
    val interval: Duration = Duration.ofDays(1),
    /** Grace window while the backend cannot be reached. */
    val offlineGrace: Duration = Duration.ofDays(3),
    /** Minimum time between two gate-checks. */
    val minRecheckInterval: Duration = Duration.ofMinutes(1),
) {
    companion object {
        /**
         * DEFAULT means daily checks, three days of offline grace and at least one minute between
         * checks. The constructor does not check that these values are consistent.
         */
        val DEFAULT = GateCheckPolicy()
    }
}
