package app.brarolor.android.discovery

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.brarolor.android.DiscoveryClock
import app.brarolor.android.foundation.ServiceManifestFormat
import java.io.IOException
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The directory providers the user follows and what their catalogs list. Each provider manifest is
 * fetched with [fetcher] and must be signed by the provider's operator key (the pinned one, once
 * pinned); each catalog snapshot must be signed by that key and follow the snapshot accepted
 * before it. Configuration, accepted snapshots and entries are kept in [dataStore].
 */
class DiscoveryRepository(
    private val dataStore: DataStore<Preferences>,
    private val fetcher: DiscoveryFetching,
    private val clock: () -> Instant = DiscoveryClock,
) {
    private val lock = Mutex()
    private val _snapshots = MutableStateFlow(DiscoveryState())
    val snapshots: StateFlow<DiscoveryState> = _snapshots.asStateFlow()

    /**
     * Loads the stored state, seeding the recommended directory (unpinned) when it isn't pinned;
     * an unpinned seed follows the setting's current address.
     */
    suspend fun bootstrap() = lock.withLock {
        val prefs = dataStore.data.first()
        val stored = prefs[CONFIGURATION]?.let { Json.decodeFromString(DiscoveryConfiguration.serializer(), it) }
            ?: DiscoveryConfiguration()
        val seed = DiscoverySource.onymDefault
        val sources = stored.sources.filterNot { it.providerId == seed.providerId && it.pinnedOperatorKeyHex == null }
        val configuration = if (sources.any { it.providerId == seed.providerId }) DiscoveryConfiguration(sources)
        else DiscoveryConfiguration(listOf(seed.copy(pinnedOperatorKeyHex = null)) + sources)
        _snapshots.value = DiscoveryState(configuration, prefs[ENTRIES]?.let { Json.decodeFromString(ENTRY_LIST, it) }.orEmpty())
    }

    /** Refreshes every followed provider; one that fails keeps its last accepted entries. */
    suspend fun start() {
        for (source in _snapshots.value.sources) {
            runCatching { refresh(source) }
        }
    }

    /**
     * Fetches and verifies the provider manifest at [url] and its catalogs, storing nothing. Throws
     * when the manifest is unsigned, badly signed, of another profile, or signed by another key
     * than the one pinned for its provider.
     */
    suspend fun addSource(url: String): PendingDiscoverySource {
        val (manifest, _) = fetchProvider(url, null)
        val catalogs = manifest.catalogs.map { descriptor ->
            runCatching { fetchSnapshot(URI(url).resolve(descriptor.uri).toString(), manifest.operatorKey) }.isSuccess
        }
        return PendingDiscoverySource(
            url,
            VerifiedProviderManifest(
                manifest = manifest,
                operatorKeyHex = manifest.operatorKey,
                catalogs = manifest.catalogs.filterIndexed { index, _ -> catalogs[index] },
                skippedCatalogIndexes = catalogs.indices.filterNot { catalogs[it] },
            ),
        )
    }

    /** Follows [pending] under [label], its operator key pinned, together with its accepted catalogs. */
    suspend fun confirmAddSource(pending: PendingDiscoverySource, label: String) {
        val source = DiscoverySource(pending.manifest.providerId, pending.url, label, pending.verified.operatorKeyHex)
        refresh(source) { sources -> DiscoveryConfiguration(sources.filterNot { it.providerId == source.providerId } + source) }
    }

    /** Stops following [providerId]: its source, accepted snapshots and entries go. */
    suspend fun removeSource(providerId: String) = lock.withLock {
        val state = _snapshots.value
        save(
            DiscoveryState(
                DiscoveryConfiguration(state.configuration.sources.filterNot { it.providerId == providerId }),
                state.entries.filterNot { it.attribution.providerId == providerId },
            ),
            accepted().filterKeys { !it.startsWith("$providerId/") },
        )
    }

    /**
     * Fetches [source]'s catalogs and accepts each snapshot that is signed and follows the one accepted
     * before; the [configuration] made from the configured sources is saved with them.
     */
    private suspend fun refresh(source: DiscoverySource, configuration: (List<DiscoverySource>) -> DiscoveryConfiguration = ::DiscoveryConfiguration) {
        val (manifest, _) = fetchProvider(source.url, source.pinnedOperatorKeyHex)
        val fetched = manifest.catalogs.mapNotNull { descriptor ->
            val url = URI(source.url).resolve(descriptor.uri).toString()
            runCatching { Triple(descriptor, url, fetchSnapshot(url, manifest.operatorKey)) }.getOrNull()
        }
        lock.withLock {
            val accepted = accepted().toMutableMap()
            var entries = _snapshots.value.entries
            for ((descriptor, url, pair) in fetched) {
                val (snapshot, digest) = pair
                if (snapshot.catalogId != descriptor.catalogId || snapshot.entries.size > DiscoveryProfile.MAX_ENTRIES) continue
                val key = "${manifest.providerId}/${snapshot.catalogId}"
                // A rollback or fork throws, and the catalog keeps what was accepted before.
                val outcome = runCatching { chainOutcome(accepted[key], snapshot.sequence, digest, snapshot.previous) }
                    .getOrNull() ?: continue
                if (outcome == SnapshotChainOutcome.NoOpRefresh) continue
                accepted[key] = AcceptedCatalogSnapshot(digest, snapshot.sequence, clock().toString())
                val attribution = SourceAttribution(
                    providerId = manifest.providerId,
                    sourceLabel = source.label,
                    catalogId = snapshot.catalogId,
                    snapshotDigest = digest,
                    relationship = EntryRelationship("listed"),
                    placement = "catalog",
                )
                entries = entries.filterNot {
                    it.attribution.providerId == manifest.providerId && it.attribution.catalogId == snapshot.catalogId
                } + snapshot.entries.map { entry ->
                    AttributedCatalogEntry(entry.copy(manifest = entry.manifest.copy(uri = URI(url).resolve(entry.manifest.uri).toString())), attribution)
                }
            }
            save(DiscoveryState(configuration(_snapshots.value.configuration.sources), entries), accepted)
        }
    }

    /** The manifest at [url], checked against [pinnedKeyHex] or, unpinned, the key expected for its provider. */
    private suspend fun fetchProvider(url: String, pinnedKeyHex: String?): Pair<DiscoveryProviderManifest, String> {
        val bytes = fetcher.fetch(url, DiscoveryProfile.MAX_MANIFEST_BYTES)
        val manifest = DiscoveryJson.strict.decodeFromString(DiscoveryProviderManifest.serializer(), bytes.toString(Charsets.UTF_8))
        if (manifest.profile != DiscoveryProfile.IMPLEMENTATION_PROFILE) throw IOException("$url: profile ${manifest.profile}")
        if (!ServiceManifestFormat.verifies(bytes, manifest.operatorKey)) throw IOException("$url: signature does not verify")
        val expected = pinnedKeyHex ?: expectedKey(manifest.providerId)
        if (expected != null && !expected.equals(manifest.operatorKey, ignoreCase = true)) {
            throw IOException("$url: signed by ${manifest.operatorKey}, not the pinned key")
        }
        return manifest to ServiceManifestFormat.digest(bytes)
    }

    /** The key already pinned for [providerId], or the recommended directory's configured key. */
    private fun expectedKey(providerId: String): String? =
        _snapshots.value.configuration.sources.firstOrNull { it.providerId == providerId }?.pinnedOperatorKeyHex
            ?: DiscoverySource.onymDefault.takeIf { it.providerId == providerId }?.pinnedOperatorKeyHex

    private suspend fun fetchSnapshot(url: String, operatorKeyHex: String): Pair<CatalogSnapshot, String> {
        val bytes = fetcher.fetch(url, DiscoveryProfile.MAX_SNAPSHOT_BYTES)
        if (!ServiceManifestFormat.verifies(bytes, operatorKeyHex)) throw IOException("$url: signature does not verify")
        return DiscoveryJson.strict.decodeFromString(CatalogSnapshot.serializer(), bytes.toString(Charsets.UTF_8)) to
            ServiceManifestFormat.digest(bytes)
    }

    private suspend fun accepted(): Map<String, AcceptedCatalogSnapshot> =
        dataStore.data.first()[ACCEPTED]?.let { Json.decodeFromString(ACCEPTED_MAP, it) }.orEmpty()

    private suspend fun save(state: DiscoveryState, accepted: Map<String, AcceptedCatalogSnapshot>? = null) {
        dataStore.edit {
            it[CONFIGURATION] = Json.encodeToString(DiscoveryConfiguration.serializer(), state.configuration)
            it[ENTRIES] = Json.encodeToString(ENTRY_LIST, state.entries)
            if (accepted != null) it[ACCEPTED] = Json.encodeToString(ACCEPTED_MAP, accepted)
        }
        _snapshots.value = state
    }

    internal companion object {
        private val CONFIGURATION = stringPreferencesKey("configuration")
        private val ENTRIES = stringPreferencesKey("entries")
        private val ACCEPTED = stringPreferencesKey("accepted_snapshots")
        private val ENTRY_LIST = ListSerializer(AttributedCatalogEntry.serializer())
        private val ACCEPTED_MAP = MapSerializer(String.serializer(), AcceptedCatalogSnapshot.serializer())

        /**
         * How a snapshot ([sequence], [digest], naming [previous]) stands to the one [accepted]
         * before it; throws for a rollback, a fork at the same sequence, or a successor that
         * names another predecessor.
         */
        fun chainOutcome(accepted: AcceptedCatalogSnapshot?, sequence: Long, digest: String, previous: String?): SnapshotChainOutcome =
            when {
                accepted == null -> SnapshotChainOutcome.FirstAcceptance
                sequence == accepted.sequence && digest == accepted.digest -> SnapshotChainOutcome.NoOpRefresh
                sequence == accepted.sequence + 1 && previous == accepted.digest -> SnapshotChainOutcome.Successor
                sequence > accepted.sequence + 1 -> SnapshotChainOutcome.ForwardJumpWithNote(sequence - accepted.sequence - 1)
                else -> throw IOException("snapshot $sequence does not follow accepted ${accepted.sequence}: refused")
            }
    }
}
