package app.brarolor.android.backup.ui

import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import java.time.Duration
import java.time.Instant

/**
 * When the app backs up on its own: at most once per [interval] (plus a jitter), and only
 * on Wi-Fi and/or while charging as required.
 */
data class BackupSchedule(
    val requiresWifi: Boolean = true,
    val requiresCharging: Boolean = true,
    val interval: Duration = Duration.ofDays(1),
    val now: () -> Instant = Instant::now,
) {
    /** Whether [conditions] meet the requirements and the last success is old enough. */
    fun permitsOpportunisticRun(
        conditions: BackupRunConditions,
        jitter: Duration,
        lastSuccessAt: Instant?,
    ): Boolean {
        if (requiresWifi && !conditions.isOnWifi) return false
        if (requiresCharging && !conditions.isCharging) return false
        return lastSuccessAt == null || !now().isBefore(lastSuccessAt + interval + jitter)
    }

    /** The sentence the enrolment disclosure shows for this schedule. */
    fun disclosureSentence(strings: StringProvider): String = strings.get(
        when {
            requiresWifi && requiresCharging -> R.string.backup_schedule_both_conditions
            requiresWifi -> R.string.backup_schedule_wifi_only
            requiresCharging -> R.string.backup_schedule_charging_only
            else -> R.string.backup_schedule_no_conditions
        },
    )
}
