package app.brarolor.android.backup

import java.time.Instant

/** The vendor's answer to an erase: when it acknowledged it and by when it commits to finish. */
data class BackupErasureReceipt(
    val receiptId: String,
    val acknowledgedAt: Instant,
    val completionCommittedBy: Instant,
    val coveredScope: String,
    val excludedScope: String,
    val termsId: String,
)
