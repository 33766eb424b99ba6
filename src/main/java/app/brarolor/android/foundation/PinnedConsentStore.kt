package app.brarolor.android.foundation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** The consents the user pinned, one JSON record a component, in the consent DataStore. */
class PinnedConsentStore(private val dataStore: DataStore<Preferences>) {
    /** The record pinned for [componentId], or null when there is none. */
    suspend fun activeRecord(componentId: String): PinnedConsentRecord? =
        dataStore.data.first()[key(componentId)]?.let { Json.decodeFromString(PinnedConsentRecord.serializer(), it) }

    /** Every pinned record, of every component. */
    suspend fun all(): List<PinnedConsentRecord> = dataStore.data.first().asMap()
        .filterKeys { it.name.startsWith("consent.") }.values
        .map { Json.decodeFromString(PinnedConsentRecord.serializer(), it as String) }

    /** Pins [record], replacing any earlier one for its component. */
    suspend fun pin(record: PinnedConsentRecord) {
        dataStore.edit { it[key(record.componentId)] = Json.encodeToString(PinnedConsentRecord.serializer(), record) }
    }

    private fun key(componentId: String) = stringPreferencesKey("consent.$componentId")
}
