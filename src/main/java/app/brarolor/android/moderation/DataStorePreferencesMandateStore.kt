/*
 * Keeps mandate records as one JSON array string in a Preferences DataStore. `load` reads one
 * snapshot of the data flow and decodes it with `ModerationJson.json`. It returns an empty list
 * when the key is missing, reading fails with IO errors, or the text won't decode. `save` replaces
 * the whole string in one edit.
 */
package app.brarolor.android.moderation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import java.io.IOException

/**
 * [MandateStore] backed by a Preferences [DataStore].
 *
 * The whole `[MandateRecord]` array is one JSON string under
 * the single `moderation_mandates` key. IO failures /
 * malformed JSON degrade to an empty list.
 */
class DataStorePreferencesMandateStore(
    private val dataStore: DataStore<Preferences>,
) : MandateStore {

    override suspend fun load(): List<MandateRecord> {
        // Only IOException becomes empty preferences; any other error reaches the caller.
        val raw = dataStore.data
            .catch { cause ->
                if (cause is IOException) emit(emptyPreferences()) else throw cause
            }
            .first()[KEY] ?: return emptyList()
        return try {
            ModerationJson.json.decodeFromString(
                ListSerializer(MandateRecord.serializer()),
                raw,
            )
        } catch (_: Throwable) {
            // Undecodable text gives an empty list, so the next save overwrites it.
            emptyList()
        }
    }

    override suspend fun save(records: List<MandateRecord>) {
        // Saving an empty list stores an empty JSON array rather than removing the key.
        dataStore.edit { prefs ->
            prefs[KEY] = ModerationJson.json.encodeToString(
                ListSerializer(MandateRecord.serializer()),
                records,
            )
        }
    }

    private companion object {
        val KEY: Preferences.Key<String> = stringPreferencesKey("moderation_mandates")
    }
}
