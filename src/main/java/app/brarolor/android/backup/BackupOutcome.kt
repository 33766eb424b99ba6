package app.brarolor.android.backup

/** What one backup pass achieved. */
sealed class BackupOutcome {
    /** A snapshot was uploaded and retained as [reference]. */
    data class Completed(val reference: SnapshotReference, val completedAtEpochSeconds: Long) : BackupOutcome()

    /** The vendor's offer for [offerId] is paid and no entitlement exists: nothing was uploaded. */
    data class PaymentRequired(val offerId: String) : BackupOutcome()
}
