package app.brarolor.android.transport.blossom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Blossom servers media is uploaded to: the official server until the user changes the list,
 * then the user's list, kept in [store]. Until then [start] may replace the seed with the servers
 * that [knownServers] lists.
 */
class BlossomServersRepository(
    private val store: BlossomServersSelectionStore,
    private val knownServers: KnownBlossomServersFetcher? = null,
) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow(BlossomServersConfiguration.empty)
    val snapshots: StateFlow<BlossomServersConfiguration> = _snapshots.asStateFlow()

    /** Loads the stored list; a first start, with nothing stored, gets the seed. */
    suspend fun bootstrap() = lock.withLock { _snapshots.value = store.load() ?: BlossomServersConfiguration.seed }

    /** Adopts the known servers while the user has not changed the list; a failed fetch keeps it. */
    suspend fun start() {
        val known = knownServers?.let { runCatching { it.fetch() }.getOrNull() }.orEmpty()
        lock.withLock {
            if (known.isNotEmpty() && !_snapshots.value.hasUserInteracted) _snapshots.value = BlossomServersConfiguration(known)
        }
    }

    fun currentEndpoints(): List<BlossomServerEndpoint> = _snapshots.value.endpoints

    /** Adds [endpoint] unless its URL is listed already. */
    suspend fun addEndpoint(endpoint: BlossomServerEndpoint) = lock.withLock {
        val endpoints = _snapshots.value.endpoints
        save(if (endpoints.any { it.url == endpoint.url }) endpoints else endpoints + endpoint)
    }

    suspend fun removeEndpoint(url: String) = lock.withLock { save(_snapshots.value.endpoints.filterNot { it.url == url }) }

    private suspend fun save(endpoints: List<BlossomServerEndpoint>) {
        val next = BlossomServersConfiguration(endpoints, hasUserInteracted = true)
        store.save(next)
        _snapshots.value = next
    }
}
