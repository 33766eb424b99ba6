package app.brarolor.android.moderation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer

/**
 * [CaseSubmissionStore] backed by a Preferences [DataStore]: the whole list as one JSON array under
 * the `moderation_cases` key. A read or decode failure reads as no records.
 */
class DataStorePreferencesCaseSubmissionStore(private val dataStore: DataStore<Preferences>) : CaseSubmissionStore {
    private val serializer = ListSerializer(CaseSubmissionRecord.serializer())

    override suspend fun load(): List<CaseSubmissionRecord> =
        runCatching { dataStore.data.first()[KEY]?.let { ModerationJson.json.decodeFromString(serializer, it) } }.getOrNull().orEmpty()

    override suspend fun save(records: List<CaseSubmissionRecord>) {
        dataStore.edit { it[KEY] = ModerationJson.json.encodeToString(serializer, records) }
    }

    private companion object {
        val KEY: Preferences.Key<String> = stringPreferencesKey("moderation_cases")
    }
}
