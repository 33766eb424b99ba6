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
 * [ReportFilingStore] backed by a Preferences [DataStore].
 *
 * The filings are stored under one `moderation_reports` key
 * (a JSON array of [ReportFilingRecord]). Mirrors
 * [DataStorePreferencesMandateStore]'s typed-[Preferences] /
 * `stringKey` / kotlinx-serialization pattern. IO failures /
 * malformed JSON degrade to an empty list.
 */
class DataStorePreferencesReportFilingStore(
    private val dataStore: DataStore<Preferences>,
) : ReportFilingStore {

    override suspend fun load(): List<ReportFilingRecord> {
        // Disk read failures become empty preferences. Any other exception still reaches the
        // caller.
        val raw = dataStore.data
            .catch { cause ->
                if (cause is IOException) emit(emptyPreferences()) else throw cause
            }
            .first()[KEY] ?: return emptyList()
        // Unparseable stored text yields an empty list. A later save then overwrites that text.
        return try {
            ModerationJson.json.decodeFromString(
                ListSerializer(ReportFilingRecord.serializer()),
                raw,
            )
        } catch (_: Throwable) {
            emptyList()
        }
    }

    override suspend fun save(records: List<ReportFilingRecord>) {
        // The edit writes the entire array in one transaction, so records missing from the
        // argument are dropped.
        dataStore.edit { prefs ->
            prefs[KEY] = ModerationJson.json.encodeToString(
                ListSerializer(ReportFilingRecord.serializer()),
                records,
            )
        }
    }

    private companion object {
        /**
         * Renaming this key leaves previously stored filings unread.
         */
        val KEY: Preferences.Key<String> = stringPreferencesKey("moderation_reports")
    }
}
