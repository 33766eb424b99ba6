package app.brarolor.android.backup.ui

import java.time.Instant

/** What the vendor list's summary row shows for all vendors together. */
sealed class BackupVendorsSummary {
    /** No vendor is enrolled. */
    data object Off : BackupVendorsSummary()

    /** Some vendor is backing up. */
    data object Running : BackupVendorsSummary()

    /** [attention] vendors need the user; [healthy] are fine. */
    data class NeedsAttention(val healthy: Int, val attention: Int) : BackupVendorsSummary()

    /** [enrolled] vendors are fine; [oldestCopy] is the least recent success. */
    data class On(val enrolled: Int, val oldestCopy: Instant?, val notSetUp: Int) : BackupVendorsSummary()
}

/** Whether [status] means the vendor is not enrolled yet. */
fun needsEnrolment(status: DeviceBackupStatus): Boolean = status is DeviceBackupStatus.NotEnrolled

/** Folds the vendors' statuses into one summary. */
fun summarize(statuses: List<DeviceBackupStatus>): BackupVendorsSummary {
    val enrolled = statuses.filterNot(::needsEnrolment)
    if (enrolled.isEmpty()) return BackupVendorsSummary.Off
    if (enrolled.any { it is DeviceBackupStatus.Running }) return BackupVendorsSummary.Running
    val healthy = enrolled.filterIsInstance<DeviceBackupStatus.Idle>()
    val attention = enrolled.size - healthy.size
    if (attention > 0) return BackupVendorsSummary.NeedsAttention(healthy.size, attention)
    val oldest = if (healthy.any { it.backedUpAt == null }) null else healthy.mapNotNull { it.backedUpAt }.minOrNull()
    return BackupVendorsSummary.On(enrolled.size, oldest, statuses.size - enrolled.size)
}
