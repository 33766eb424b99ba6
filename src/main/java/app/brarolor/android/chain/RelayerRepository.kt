package app.brarolor.android.chain

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The relayers that submit the app's transactions. The list comes from the signed catalog that
 * [knownRelayers] fetches until the user changes it; from then on it is the user's, kept in
 * [dataStore]. [autoPopulateAllowed] holds [start] back from filling the list, as while onboarding
 * lets the user choose.
 */
class RelayerRepository(
    private val dataStore: DataStore<Preferences>,
    private val knownRelayers: KnownRelayersFetcher,
    private val autoPopulateAllowed: AtomicBoolean = AtomicBoolean(true),
) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow(RelayerState())
    val snapshots: StateFlow<RelayerState> = _snapshots.asStateFlow()

    suspend fun bootstrap() = lock.withLock {
        val stored = dataStore.data.first()[KEY]?.let { Json.decodeFromString(RelayerConfiguration.serializer(), it) }
        _snapshots.value = _snapshots.value.copy(configuration = stored ?: RelayerConfiguration.empty)
    }

    /** Fills an empty, untouched list from the catalog when allowed; a failed fetch is kept in the state. */
    suspend fun start() {
        val configuration = _snapshots.value.configuration
        if (autoPopulateAllowed.get() && !configuration.hasUserInteracted && configuration.endpoints.isEmpty()) {
            try {
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Recorded by refresh; the app runs on without relayers.
            }
        }
    }

    /**
     * Fetches the signed catalog; an untouched list takes its relayers. A refused or failed fetch
     * changes nothing but [RelayerState.refreshError], and is thrown.
     */
    suspend fun refresh() {
        val known = try {
            knownRelayers.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            lock.withLock { _snapshots.value = _snapshots.value.copy(refreshError = e) }
            throw e
        }
        lock.withLock {
            val state = _snapshots.value
            _snapshots.value = state.copy(known = known, refreshError = null)
            if (!state.configuration.hasUserInteracted) {
                save(RelayerConfiguration(endpoints = known, hasUserInteracted = false))
            }
        }
    }

    /** Adds [endpoint] unless its URL is listed already; the list is the user's from then on. */
    suspend fun addEndpoint(endpoint: RelayerEndpoint) = lock.withLock {
        val configuration = _snapshots.value.configuration
        val endpoints = if (configuration.endpoints.any { it.url == endpoint.url }) configuration.endpoints else configuration.endpoints + endpoint
        save(configuration.copy(endpoints = endpoints, hasUserInteracted = true))
    }

    suspend fun removeEndpoint(url: String) = lock.withLock {
        val configuration = _snapshots.value.configuration
        save(configuration.copy(endpoints = configuration.endpoints.filterNot { it.url == url }, hasUserInteracted = true))
    }

    /** [strategy], with [primaryUrl] as the primary; without it the primary stays, or is the first relayer. */
    suspend fun setStrategy(strategy: RelayerStrategy, primaryUrl: String? = null) = lock.withLock {
        val configuration = _snapshots.value.configuration
        val primary = primaryUrl ?: configuration.primaryUrl ?: configuration.endpoints.firstOrNull()?.url
        save(configuration.copy(strategy = strategy, primaryUrl = primary, hasUserInteracted = true))
    }

    private suspend fun save(configuration: RelayerConfiguration) {
        dataStore.edit { it[KEY] = Json.encodeToString(RelayerConfiguration.serializer(), configuration) }
        _snapshots.value = _snapshots.value.copy(configuration = configuration)
    }

    private companion object {
        val KEY = stringPreferencesKey("configuration")
    }
}
