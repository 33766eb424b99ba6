/*
 * Keeps the read-receipt switch as a boolean in a preferences DataStore and mirrors it in a
 * StateFlow, so it can be read without suspending.
 */
package app.brarolor.android.chats

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** [ReadReceiptsPreferenceProvider] kept in the chat preferences; on until switched off. */
class DataStoreReadReceiptsPreferenceProvider(
    private val dataStore: DataStore<Preferences>,
    scope: CoroutineScope,
) : ReadReceiptsPreferenceProvider {
    /**
     * A missing key reads as true, so receipts stay on until set(false) is stored. The StateFlow
     * also starts at true before the store's first read.
     */
    override val flow: StateFlow<Boolean> = dataStore.data
        .map { it[KEY] ?: true }
        .stateIn(scope, SharingStarted.Eagerly, true)

    override fun current(): Boolean = flow.value

    override suspend fun set(enabled: Boolean) {
        // current() shows the new value once the data flow re-emits it into the StateFlow.
        dataStore.edit { it[KEY] = enabled }
    }

    private companion object {
        val KEY = booleanPreferencesKey("send_read_receipts")
    }
}
