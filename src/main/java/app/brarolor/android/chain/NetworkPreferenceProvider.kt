package app.brarolor.android.chain

import kotlinx.coroutines.flow.Flow

/**
 * Source of truth for the persisted network preference.
 */
interface NetworkPreferenceProvider {
    /**
     * Reads without suspending; set() suspends, so persisting needs a coroutine.
     */
    fun current(): AppNetwork
    val flow: Flow<AppNetwork>
    suspend fun set(network: AppNetwork)
}
