package app.brarolor.android.onboarding

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/** Whether the tour was completed, and whether the user asked to see it again, in the onboarding DataStore. */
class OnboardingStore(private val dataStore: DataStore<Preferences>) {
    suspend fun isCompleted(): Boolean = dataStore.data.first()[COMPLETED] == true

    suspend fun isRestartRequested(): Boolean = dataStore.data.first()[RESTART_REQUESTED] == true

    suspend fun markCompleted() {
        dataStore.edit {
            it[COMPLETED] = true
            it[RESTART_REQUESTED] = false
        }
    }

    /** Brings the tour back until it is completed again. */
    suspend fun requestRestart() {
        dataStore.edit { it[RESTART_REQUESTED] = true }
    }

    private companion object {
        val COMPLETED = booleanPreferencesKey("completed")
        val RESTART_REQUESTED = booleanPreferencesKey("restart_requested")
    }
}
