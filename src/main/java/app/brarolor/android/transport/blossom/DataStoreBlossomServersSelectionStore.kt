/*
 * Persists the Blossom server configuration as one JSON string under a single preferences key.
 * load answers null until something is saved, and BlossomServersRepository.bootstrap turns that
 * null into the seed list.
 */
package app.brarolor.android.transport.blossom

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** [BlossomServersSelectionStore] in its DataStore: the configuration as one JSON value, null until saved. */
class DataStoreBlossomServersSelectionStore(private val dataStore: DataStore<Preferences>) : BlossomServersSelectionStore {
    /**
     * Reads the current preferences once. A stored value that no longer decodes makes
     * decodeFromString throw rather than return null.
     */
    override suspend fun load(): BlossomServersConfiguration? =
        dataStore.data.first()[KEY]?.let { Json.decodeFromString(BlossomServersConfiguration.serializer(), it) }

    override suspend fun save(config: BlossomServersConfiguration) {
        dataStore.edit { it[KEY] = Json.encodeToString(BlossomServersConfiguration.serializer(), config) }
    }

    private companion object {
        val KEY = stringPreferencesKey("configuration")
    }
}
