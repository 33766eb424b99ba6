/*
 * Keeps one PersistedBackupState per component as a JSON string in a Preferences DataStore. load
 * reads the first emitted value and returns null when the key is absent. I/O errors while reading
 * and JSON decoding errors both become LocalFailure(StateUnreadable). save writes the encoded
 * state, or removes the key when given null, so a later load returns null.
 */
package app.brarolor.android.backup

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Preferences-DataStore-backed [BackupStateStore]. Stores the whole
 * [PersistedBackupState] JSON under a single key.
 */
class DataStorePreferencesBackupStateStore(
    private val dataStore: DataStore<Preferences>,
    componentId: String,
) : BackupStateStore {

    /**
     * Keyed per component, e.g. componentId "photos" gives "backup_state.photos", so several
     * stores can share one DataStore without overwriting each other.
     */
    private val key: Preferences.Key<String> =
        stringPreferencesKey("backup_state.$componentId")

    override suspend fun load(): PersistedBackupState? {
        val raw = dataStore.data
            .catch { error -> if (error is IOException) {
                // Only IOException is mapped here; any other error from the flow is rethrown
                // unchanged.
                throw BackupError.LocalFailure(LocalFailureReason.StateUnreadable)
            } else throw error }
            .first()[key] ?: return null
        return try {
            Json.decodeFromString(PersistedBackupState.serializer(), raw)
        } catch (_: SerializationException) {
            throw BackupError.LocalFailure(LocalFailureReason.StateUnreadable)
        } catch (_: IllegalArgumentException) {
            throw BackupError.LocalFailure(LocalFailureReason.StateUnreadable)
        }
    }

    override suspend fun save(state: PersistedBackupState?) {
        // edit applies the change as one atomic update of the whole preferences set.
        dataStore.edit { prefs ->
            if (state == null) prefs.remove(key)
            else prefs[key] = Json.encodeToString(PersistedBackupState.serializer(), state)
        }
    }
}
