package app.brarolor.android.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Where identities live across restarts: one record a key, their [StoredIndex], and the current
 * id. The String forms serve callers that hold the raw id.
 */
internal class IdentityStore(private val dataStore: DataStore<Preferences>) {
    suspend fun load(id: IdentityId): IdentitySnapshot? =
        dataStore.data.first()[recordKey(id)]?.let { Json.decodeFromString(IdentitySnapshot.serializer(), it) }

    /** Saves the record and lists its id in the index, in one edit. */
    suspend fun save(id: IdentityId, snapshot: IdentitySnapshot) {
        dataStore.edit {
            it[recordKey(id)] = Json.encodeToString(IdentitySnapshot.serializer(), snapshot)
            val ids = index(it)
            if (id.value !in ids) it[INDEX] = Json.encodeToString(StoredIndex.serializer(), StoredIndex(ids + id.value))
        }
    }

    suspend fun saveCurrent(id: IdentityId) {
        dataStore.edit { it[CURRENT] = id.value }
    }

    suspend fun loadCurrent(): IdentityId? = dataStore.data.first()[CURRENT]?.let(::IdentityId)

    /** Ids in the order they were first saved. */
    suspend fun listIds(): List<IdentityId> = index(dataStore.data.first()).map(::IdentityId)

    /** Drops the record and its index entry, and the current pointer when it names [id]. */
    suspend fun wipe(id: IdentityId) {
        dataStore.edit {
            it.remove(recordKey(id))
            it[INDEX] = Json.encodeToString(StoredIndex.serializer(), StoredIndex(index(it) - id.value))
            if (it[CURRENT] == id.value) it.remove(CURRENT)
        }
    }

    suspend fun load(id: String): IdentitySnapshot? = load(IdentityId(id))

    suspend fun save(id: String, snapshot: IdentitySnapshot) = save(IdentityId(id), snapshot)

    suspend fun saveCurrent(id: String) = saveCurrent(IdentityId(id))

    suspend fun wipe(id: String) = wipe(IdentityId(id))

    private fun index(preferences: Preferences): List<String> =
        preferences[INDEX]?.let { Json.decodeFromString(StoredIndex.serializer(), it).ids }.orEmpty()

    private fun recordKey(id: IdentityId) = stringPreferencesKey("identity.${id.value}")

    private companion object {
        val INDEX = stringPreferencesKey("index")
        val CURRENT = stringPreferencesKey("current")
    }
}
