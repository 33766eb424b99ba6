package app.brarolor.android.chain

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The contracts the app anchors to: the manifest [manifestFetcher] downloads (the last one kept in
 * [dataStore] for the next start) and the user's pinned release per network and type.
 */
class ContractsRepository(
    private val dataStore: DataStore<Preferences>,
    private val manifestFetcher: ContractsManifestFetcher,
) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow(ContractsState(manifest = null, selections = emptyMap()))
    val snapshots: StateFlow<ContractsState> = _snapshots.asStateFlow()

    /** Loads the pins and the manifest kept from the last start. */
    suspend fun bootstrap() = lock.withLock {
        val prefs = dataStore.data.first()
        val selections = prefs[SELECTIONS]?.let { Json.decodeFromString(selectionsSerializer, it) }.orEmpty()
            .mapNotNull { (key, release) -> keyFromWire(key)?.let { it to release } }.toMap()
        val manifest = prefs[MANIFEST]?.let { runCatching { OkHttpContractsManifestFetcher.decode(it) }.getOrNull() }
        _snapshots.value = ContractsState(manifest, selections)
    }

    /** Downloads the manifest; on failure the kept one stays, and the failure is thrown. */
    suspend fun start() {
        val fetched = manifestFetcher.fetch()
        lock.withLock {
            dataStore.edit { it[MANIFEST] = fetched.rawJson }
            _snapshots.value = _snapshots.value.copy(manifest = fetched.manifest)
        }
    }

    /** Pins [releaseTag] for [key]. */
    suspend fun pin(key: AnchorSelectionKey, releaseTag: String) = lock.withLock {
        val selections = _snapshots.value.selections + (key to releaseTag)
        dataStore.edit { prefs ->
            prefs[SELECTIONS] = Json.encodeToString(selectionsSerializer, selections.mapKeys { wireOf(it.key) })
        }
        _snapshots.value = _snapshots.value.copy(selections = selections)
    }

    /**
     * Pins the release that publishes [contractId] for [key]; an address that no release of the
     * manifest publishes for it is refused with false.
     */
    suspend fun useExisting(key: AnchorSelectionKey, contractId: String): Boolean {
        val release = _snapshots.value.manifest?.releases?.firstOrNull { release ->
            release.contracts.any { it.network == key.network && it.type == key.type && it.id == contractId.trim() }
        } ?: return false
        pin(key, release.release)
        return true
    }

    private companion object {
        val SELECTIONS = stringPreferencesKey("selections")
        val MANIFEST = stringPreferencesKey("manifest")
        val selectionsSerializer = MapSerializer(String.serializer(), String.serializer())

        fun wireOf(key: AnchorSelectionKey) = key.network.wireValue + "/" + key.type.wireValue

        fun keyFromWire(wire: String): AnchorSelectionKey? {
            val (network, type) = wire.split('/').takeIf { it.size == 2 } ?: return null
            return AnchorSelectionKey(ContractNetwork.fromWire(network) ?: return null, GovernanceType.fromWire(type) ?: return null)
        }
    }
}
