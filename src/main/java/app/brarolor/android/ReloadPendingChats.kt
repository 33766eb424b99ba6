/*
 * Suspends until the pending-chat repository's reload returns; any exception propagates to the
 * caller.
 */
package app.brarolor.android

import app.brarolor.android.inbox.PendingChatRepository

/** Reloads the pending-chats list. */
internal suspend fun reloadPendingChats(pendingChatRepository: PendingChatRepository) {
    pendingChatRepository.reload()
}
