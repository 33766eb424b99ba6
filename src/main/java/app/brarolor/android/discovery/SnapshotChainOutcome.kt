/*
 * Closed set of outcomes for one catalog snapshot, so a when over it is exhaustive; only
 * ForwardJumpWithNote carries data.
 */
package app.brarolor.android.discovery

/** Outcome for one per-catalog snapshot. */
sealed class SnapshotChainOutcome {
    data object FirstAcceptance : SnapshotChainOutcome()
    data object Successor : SnapshotChainOutcome()
    data class ForwardJumpWithNote(val missed: Long) : SnapshotChainOutcome()
    data object NoOpRefresh : SnapshotChainOutcome()
}
