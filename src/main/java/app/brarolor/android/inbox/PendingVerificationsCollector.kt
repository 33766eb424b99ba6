package app.brarolor.android.inbox

import kotlinx.coroutines.flow.FlowCollector

/** Sink for [PendingChatsViewModel.start]'s Verifying-row snapshot. */
private class PendingVerificationsCollector(
    private val viewModel: PendingChatsViewModel,
) : FlowCollector<List<PendingGroupVerification>> {
    override suspend fun emit(value: List<PendingGroupVerification>) {
        viewModel.verifying = value
        // Keyed "groupIdHex:ownerIdentityId", not chat id; this set only grows, never removes.
        viewModel.observedWaitingIds = viewModel.observedWaitingIds +
            value.map { "${it.groupIdHex}:${it.ownerIdentityId}" }
        viewModel.rebuild()
    }
}
