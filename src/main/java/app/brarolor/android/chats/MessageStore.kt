package app.brarolor.android.chats

import java.util.UUID

import kotlinx.coroutines.flow.Flow

/**
 * Message persistence. Methods take an explicit [ownerIdentityId] so
 * messages from multiple identities coexist without leaking into each other.
 */
interface MessageStore {
    /**
     * Unlike the other methods, this takes no owner argument, so ownership must come from the
     * message itself.
     */
    suspend fun insert(message: ChatMessage): Boolean

    /**
     * Scoped to one owner, so other identities' messages in the same group are excluded.
     */
    suspend fun listForGroup(
        ownerIdentityId: String,
        groupId: String,
    ): List<ChatMessage>

    /**
     * Looked up within the owner's scope, so a matching id stored under another owner must not be
     * returned.
     */
    suspend fun findById(
        id: UUID,
        ownerIdentityId: String,
    ): ChatMessage?

    /** Most-recent message for `(owner, group)`, or null when empty. */
    suspend fun latestMessage(
        ownerIdentityId: String,
        groupId: String,
    ): ChatMessage?

    /** Messages of one owner matching [query], at most [limit] of them. */
    suspend fun search(
        ownerIdentityId: String,
        query: String,
        limit: Int,
    ): List<ChatMessage>

    /** Delete the row with `id` (owner-scoped). */
    suspend fun deleteById(
        id: UUID,
        ownerIdentityId: String,
    ): Int

    /** Delete every message for one group. */
    suspend fun deleteForGroup(
        groupId: String,
        ownerIdentityId: String,
    ): Int

    /** Delete every message for one owner. */
    suspend fun deleteForOwner(ownerIdentityId: String): Int

    /** Wipe all message rows. */
    suspend fun deleteAll(): Int

    /** Emits whenever message rows change. */
    fun changeToken(): Flow<Int>

    /**
     * Delivery-state update keyed on (ownerIdentityId, id).
     */
    suspend fun updateStatus(
        id: UUID,
        ownerIdentityId: String,
        status: MessageStatus,
    )

    /** [updateStatus] only while the row's status is [from], so a change that landed meanwhile stays. */
    suspend fun updateStatusFrom(
        id: UUID,
        ownerIdentityId: String,
        from: MessageStatus,
        status: MessageStatus,
    )

    /**
     * Incoming messages in `(owner, group)` newer than [sinceMillis].
     */
    suspend fun unreadCount(
        ownerIdentityId: String,
        groupId: String,
        sinceMillis: Long,
    ): Int
}
