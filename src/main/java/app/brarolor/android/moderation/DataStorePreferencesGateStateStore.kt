package app.brarolor.android.moderation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** [GateStateStore] keeping the [PersistedGateState] as one JSON string under `moderation_gate_state`. */
class DataStorePreferencesGateStateStore(private val dataStore: DataStore<Preferences>) : GateStateStore {
    /** Null when nothing is stored or the stored text no longer decodes. */
    override suspend fun load(): PersistedGateState? = dataStore.data.first()[KEY]?.let {
        runCatching { ModerationJson.json.decodeFromString(PersistedGateState.serializer(), it) }.getOrNull()
    }

    override suspend fun save(state: PersistedGateState) {
        dataStore.edit { it[KEY] = ModerationJson.json.encodeToString(PersistedGateState.serializer(), state) }
    }

    private companion object {
        val KEY: Preferences.Key<String> = stringPreferencesKey("moderation_gate_state")
    }
}
