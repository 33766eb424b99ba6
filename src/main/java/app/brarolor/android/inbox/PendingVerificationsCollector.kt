package app.brarolor.android.inbox

import kotlinx.coroutines.flow.FlowCollector

/** Sink for [PendingChatsViewModel.start]'s Verifying-row snapshot. */
internal class PendingVerificationsCollector(
    private val viewModel: PendingChatsViewModel,
) : FlowCollector<List<PendingGroupVerification>> {
    override suspend fun emit(value: List<PendingGroupVerification>) {
        viewModel.verifying = value
        // Keyed "groupIdHex:owner id value", as the pending chats' ids are; this set only grows, never removes.
        viewModel.observedWaitingIds = viewModel.observedWaitingIds +
            value.map { "${it.groupIdHex}:${it.ownerIdentityId.value}" }
        viewModel.rebuild()
    }
}
