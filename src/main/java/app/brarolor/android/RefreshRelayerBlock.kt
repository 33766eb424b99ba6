package app.brarolor.android

import app.brarolor.android.chain.RelayerRepository

/**
 * In-app block to refresh the relayer list. Failures are swallowed.
 */
internal class RefreshRelayerBlock(
    private val relayerRepository: RelayerRepository,
) {
    suspend operator fun invoke() {
        // runCatching discards any exception from refresh, so callers never see failures.
        runCatching { relayerRepository.refresh() }
        // Swallow any refresh failure.
    }
}
