/*
 * Keeps the chosen network as an enum name in a DataStore and exposes it as an eagerly started
 * StateFlow, so current() only reads the flow's value. set writes to the store, and the flow picks
 * up the change.
 */
package app.brarolor.android.chain

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * [NetworkPreferenceProvider] kept in its DataStore; testnet until the user picks mainnet.
 * [current] reads the last value loaded, so it never blocks.
 */
class DataStoreNetworkPreferenceProvider(
    private val dataStore: DataStore<Preferences>,
    scope: CoroutineScope,
) : NetworkPreferenceProvider {
    /**
     * A missing or unknown stored name maps to Testnet, which is also the value until the store's
     * first read completes.
     */
    override val flow: StateFlow<AppNetwork> = dataStore.data
        .map { prefs -> AppNetwork.entries.firstOrNull { it.name == prefs[KEY] } ?: AppNetwork.Testnet }
        .stateIn(scope, SharingStarted.Eagerly, AppNetwork.Testnet)

    override fun current(): AppNetwork = flow.value

    override suspend fun set(network: AppNetwork) {
        dataStore.edit { it[KEY] = network.name }
    }

    private companion object {
        val KEY = stringPreferencesKey("network")
    }
}
