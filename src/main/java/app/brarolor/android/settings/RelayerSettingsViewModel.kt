package app.brarolor.android.settings

import app.brarolor.android.RefreshRelayerBlock
import app.brarolor.android.chain.RelayerEndpoint
import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.chain.RelayerState
import app.brarolor.android.chain.RelayerStrategy
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The relayers: refresh the known ones from the signed catalog (a failure shows in
 * [RelayerState.refreshError]), add a known or a custom `https://` one, remove one, and choose how
 * requests pick among them.
 */
class RelayerSettingsViewModel(
    private val repository: RelayerRepository,
    strings: StringProvider,
    writeScope: CoroutineScope?,
) : EndpointSettingsViewModel<RelayerState, RelayerSettingsState>(
    repository.snapshots, "https", strings.get(R.string.relayer_custom_invalid), writeScope, ::RelayerSettingsState,
) {
    fun refresh() {
        writes.launch { RefreshRelayerBlock(repository)() }
    }

    fun addKnown(endpoint: RelayerEndpoint) {
        writes.launch { repository.addEndpoint(endpoint) }
    }

    fun setStrategy(strategy: RelayerStrategy) {
        writes.launch { repository.setStrategy(strategy) }
    }

    fun markPrimary(url: String) {
        writes.launch { repository.setStrategy(RelayerStrategy.PRIMARY, url) }
    }

    override suspend fun add(url: String) {
        repository.addEndpoint(RelayerEndpoint.custom(url))
    }

    override suspend fun removeEndpoint(url: String) {
        repository.removeEndpoint(url)
    }
}
