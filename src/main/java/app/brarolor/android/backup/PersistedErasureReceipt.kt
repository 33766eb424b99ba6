package app.brarolor.android.backup

import kotlinx.serialization.Serializable

/** The vendor's receipt for an erase, kept after the snapshots are gone. */
@Serializable
data class PersistedErasureReceipt(
    val receiptId: String,
    val acknowledgedAtEpochSeconds: Long,
    val completionCommittedAtEpochSeconds: Long,
    val coveredScope: String,
    val excludedScope: String,
    val termsId: String,
)
