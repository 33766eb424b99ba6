package app.brarolor.android.chats

import kotlinx.coroutines.flow.Flow

/** Whether read receipts are sent. */
interface ReadReceiptsPreferenceProvider {
    val flow: Flow<Boolean>

    /** Reads without suspending; [set] suspends, so persisting needs a coroutine. */
    fun current(): Boolean

    suspend fun set(enabled: Boolean)
}
