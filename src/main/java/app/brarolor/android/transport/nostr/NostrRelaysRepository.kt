package app.brarolor.android.transport.nostr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Nostr relays messages travel over: the official relay until the user changes the list,
 * then the user's list, kept in [store]. Until then [start] may replace the seed with the relays
 * that [knownRelays] lists.
 */
class NostrRelaysRepository(
    private val store: NostrRelaysSelectionStore,
    private val knownRelays: KnownNostrRelaysFetcher? = null,
) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow(NostrRelaysConfiguration.empty)
    val snapshots: StateFlow<NostrRelaysConfiguration> = _snapshots.asStateFlow()

    /** Loads the stored list; a first start gets the seed. */
    suspend fun bootstrap() = lock.withLock {
        val stored = store.load()
        _snapshots.value = if (stored.endpoints.isEmpty() && !stored.hasUserInteracted) NostrRelaysConfiguration.seed else stored
    }

    /** Adopts the known relays while the user has not changed the list; a failed fetch keeps it as it is. */
    suspend fun start() {
        val known = knownRelays?.let { runCatching { it.fetch() }.getOrNull() }.orEmpty()
        lock.withLock {
            if (known.isNotEmpty() && !_snapshots.value.hasUserInteracted) {
                // Stored too, so a later bootstrap (connectInbox runs one on each change) keeps it.
                val adopted = NostrRelaysConfiguration(endpoints = known, hasUserInteracted = false)
                store.save(adopted)
                _snapshots.value = adopted
            }
        }
    }

    fun currentEndpoints(): List<NostrRelayEndpoint> = _snapshots.value.endpoints

    /** Adds [endpoint] unless its URL is listed already. */
    suspend fun addEndpoint(endpoint: NostrRelayEndpoint) = change { endpoints ->
        if (endpoints.any { it.url == endpoint.url }) endpoints else endpoints + endpoint
    }

    suspend fun removeEndpoint(url: String) = change { endpoints -> endpoints.filterNot { it.url == url } }

    private suspend fun change(edit: (List<NostrRelayEndpoint>) -> List<NostrRelayEndpoint>) = lock.withLock {
        val next = NostrRelaysConfiguration(endpoints = edit(_snapshots.value.endpoints), hasUserInteracted = true)
        store.save(next)
        _snapshots.value = next
    }
}
