/*
 * Entries are read from DataStore once, on first use, into a state flow. After that every read and
 * write works from that list. One mutex covers loading, reading and writing, so a change never
 * interleaves with another. Each write computes the next list, persists it, then publishes it.
 * After the first load, a value that other code writes straight into the DataStore is not seen.
 */
package app.brarolor.android.group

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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** [IntroKeyStore] in its DataStore: every entry as one JSON list, mirrored in [entriesFlow]. */
class DataStoreIntroKeyStore(private val dataStore: DataStore<Preferences>) : IntroKeyStore {
    private val entries = MutableStateFlow<List<IntroKeyEntry>>(emptyList())
    private val lock = Mutex()
    /**
     * Set only under the lock, once the stored list has been decoded.
     */
    private var loaded = false

    override val entriesFlow: StateFlow<List<IntroKeyEntry>> = entries.asStateFlow()

    /** Reads the stored entries into [entriesFlow]. */
    suspend fun start() {
        // The identity change loads the list and also writes it back unchanged.
        update { it }
    }

    override suspend fun listForOwner(ownerIdentityId: String): List<IntroKeyEntry> =
        current().filter { it.ownerIdentityId.value == ownerIdentityId }

    override suspend fun allLivePublicKeysHex(): Set<String> =
        current().filterNot { it.revoked }.mapTo(mutableSetOf()) { it.introPublicKey.toHexLower() }

    override suspend fun find(introPublicKey: ByteArray): IntroKeyEntry? =
        current().firstOrNull { it.introPublicKey.contentEquals(introPublicKey) }

    override suspend fun save(entry: IntroKeyEntry) {
        // This is an upsert: any entry with the same key bytes is removed and the new one appended
        // at the end.
        update { list -> list.filterNot { it.introPublicKey.contentEquals(entry.introPublicKey) } + entry }
    }

    override suspend fun revoke(introPublicKey: ByteArray) {
        // A revoked entry stays in the list, marked. An unknown key changes nothing, yet the list
        // is still rewritten.
        update { list -> list.map { if (it.introPublicKey.contentEquals(introPublicKey)) it.revokedCopy() else it } }
    }

    override suspend fun deleteForOwner(ownerIdentityId: String): Int {
        var removed = 0
        // The count is captured inside the change. For example, 5 entries with 2 owned leave 3 and
        // return 2.
        update { list -> list.filterNot { it.ownerIdentityId.value == ownerIdentityId }.also { removed = list.size - it.size } }
        return removed
    }

    private suspend fun current(): List<IntroKeyEntry> = lock.withLock { load() }

    private suspend fun load(): List<IntroKeyEntry> {
        if (!loaded) {
            // A missing value reads as an empty list.
            entries.value = dataStore.data.first()[KEY]?.let { Json.decodeFromString(SERIALIZER, it) } ?: emptyList()
            loaded = true
        }
        return entries.value
    }

    private suspend fun update(change: (List<IntroKeyEntry>) -> List<IntroKeyEntry>) = lock.withLock {
        val next = change(load())
        // The list is persisted before it is published, so if edit throws, the flow keeps the old
        // list.
        dataStore.edit { it[KEY] = Json.encodeToString(SERIALIZER, next) }
        entries.value = next
    }

    private companion object {
        val KEY = stringPreferencesKey("entries")
        val SERIALIZER = ListSerializer(IntroKeyEntry.serializer())
    }
}
