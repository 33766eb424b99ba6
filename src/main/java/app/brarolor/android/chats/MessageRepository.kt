package app.brarolor.android.chats

import app.brarolor.android.identity.IdentityId
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

/**
 * The messages of every identity on this device, over a [MessageStore]. Searches run for the
 * identity [currentOwner] names; [changes] ticks on every write, so threads and the home reload.
 */
class MessageRepository(
    private val store: MessageStore,
    private val currentOwner: () -> IdentityId?,
) {
    private val reloads = MutableStateFlow(0)

    /** Ticks whenever rows change or [reload] is called. */
    val changes: Flow<Int> = combine(store.changeToken(), reloads) { rows, n -> rows + n }

    suspend fun append(message: ChatMessage): Boolean = store.insert(message)

    suspend fun find(id: UUID, owner: IdentityId): ChatMessage? = store.findById(id, owner.value)

    suspend fun updateStatus(id: UUID, owner: IdentityId, status: MessageStatus) = store.updateStatus(id, owner.value, status)

    /** A send's outcome: it lands only on a row still PENDING, so a receipt that came back first stays. */
    suspend fun updateSentStatus(id: UUID, owner: IdentityId, status: MessageStatus) =
        store.updateStatusFrom(id, owner.value, MessageStatus.PENDING, status)

    suspend fun delete(id: UUID, owner: IdentityId) = store.deleteById(id, owner.value)

    /** The current identity's messages containing [query], newest first. */
    suspend fun search(query: String): List<ChatMessage> =
        currentOwner()?.let { store.search(it.value, query, SEARCH_LIMIT) }.orEmpty()

    suspend fun unreadCount(owner: IdentityId, groupId: String, lastReadAtMillis: Long?): Int =
        // The column counts seconds, so the read pointer is passed in seconds too.
        store.unreadCount(owner.value, groupId, (lastReadAtMillis ?: 0L) / 1000)

    /** One thread's messages, oldest first, again after every change. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun messagesFor(owner: IdentityId, groupId: String): Flow<List<ChatMessage>> =
        changes.mapLatest { store.listForGroup(owner.value, groupId) }

    suspend fun clearAll() {
        store.deleteAll()
        reload()
    }

    fun reload() {
        reloads.value++
    }

    private companion object {
        const val SEARCH_LIMIT = 100
    }
}
