/*
 * Binds the generic endpoint settings view model to the Nostr relays repository: the base class
 * gets the repository's snapshots, the "wss" scheme and the invalid-URL message, and the two
 * overrides turn add and remove into repository writes.
 */
package app.brarolor.android.settings

import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysConfiguration
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import kotlinx.coroutines.CoroutineScope

/** The Nostr relays list: add a custom `wss://` relay, remove one. */
class NostrRelaySettingsViewModel(
    private val repository: NostrRelaysRepository,
    strings: StringProvider,
    writeScope: CoroutineScope?,
) : EndpointSettingsViewModel<NostrRelaysConfiguration, NostrRelaySettingsState>(
    repository.snapshots, "wss", strings.get(R.string.nostr_custom_invalid), writeScope, ::NostrRelaySettingsState,
) {
    /**
     * The URL is stored as a custom relay endpoint.
     */
    override suspend fun add(url: String) {
        repository.addEndpoint(NostrRelayEndpoint.custom(url))
    }

    override suspend fun removeEndpoint(url: String) {
        repository.removeEndpoint(url)
    }
}
