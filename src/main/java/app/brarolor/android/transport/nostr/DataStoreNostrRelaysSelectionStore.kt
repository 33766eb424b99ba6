/*
 * Stores the relay configuration as one JSON string under a single preferences key. load decodes
 * the first value the store emits and returns the empty configuration when the key is absent; save
 * overwrites that key in one edit.
 */
package app.brarolor.android.transport.nostr

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** [NostrRelaysSelectionStore] in its DataStore: the configuration as one JSON value. */
class DataStoreNostrRelaysSelectionStore(private val dataStore: DataStore<Preferences>) : NostrRelaysSelectionStore {
    override suspend fun load(): NostrRelaysConfiguration =
        dataStore.data.first()[KEY]?.let { Json.decodeFromString(NostrRelaysConfiguration.serializer(), it) }
            ?: NostrRelaysConfiguration.empty

    override suspend fun save(config: NostrRelaysConfiguration) {
        dataStore.edit { it[KEY] = Json.encodeToString(NostrRelaysConfiguration.serializer(), config) }
    }

    private companion object {
        val KEY = stringPreferencesKey("configuration")
    }
}
