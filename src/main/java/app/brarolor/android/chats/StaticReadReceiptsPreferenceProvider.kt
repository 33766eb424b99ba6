/*
 * Supplies a fixed read-receipts setting: the flow emits the constructor value once, and current
 * returns that same value.
 */
package app.brarolor.android.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** [ReadReceiptsPreferenceProvider] returning a fixed value. */
class StaticReadReceiptsPreferenceProvider(private val value: Boolean) : ReadReceiptsPreferenceProvider {
    override val flow: Flow<Boolean> = flowOf(value)
    override fun current(): Boolean = value
    override suspend fun set(enabled: Boolean) {
        // Writes are refused, since nothing here stores a new value.
        throw UnsupportedOperationException("StaticReadReceiptsPreferenceProvider is read-only")
    }
}
