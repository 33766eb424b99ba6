package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.inbox.PendingChatRepository
import app.brarolor.android.inbox.PendingVerificationStore

/**
 * Drops the pending chats and pending verifications owned by [id]
 * (see [PendingChatRepository.removeForOwner] +
 * [PendingVerificationStore.removeForOwner]).
 */
internal suspend fun removeOwnedData(
    id: IdentityId,
    pendingChatRepository: PendingChatRepository,
    pendingVerificationStore: PendingVerificationStore,
) {
    // Chats go first; if this throws, the verifications owned by id are left in place.
    pendingChatRepository.removeForOwner(id)
    pendingVerificationStore.removeForOwner(id)
}
