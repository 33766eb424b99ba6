/*
 * Applies each pending-chat snapshot to the view model: stores it, trims sending ids, records seen
 * ids, rebuilds rows, then publishes the loaded flag.
 */
package app.brarolor.android.inbox

import kotlinx.coroutines.flow.FlowCollector

/** Sink for [PendingChatsViewModel.start]'s pending-chat snapshot. */
internal class PendingChatsSnapshotCollector(
    private val viewModel: PendingChatsViewModel,
) : FlowCollector<Pair<List<PendingChat>, Boolean>> {
    override suspend fun emit(value: Pair<List<PendingChat>, Boolean>) {
        val (snapshot, loaded) = value
        viewModel.pending = snapshot
        val liveIds = snapshot.mapTo(LinkedHashSet()) { it.id }
        // Keeps only ids still in the snapshot, e.g. sending {a, b} with snapshot {b, c} becomes
        // {b}.
        viewModel.sendingIds = viewModel.sendingIds.intersect(liveIds)
        viewModel.observedWaitingIds = viewModel.observedWaitingIds + snapshot.map { it.id }
        viewModel.rebuild()
        // Set only after rebuild() has run for this snapshot.
        viewModel._rowsReady.value = loaded
    }
}
