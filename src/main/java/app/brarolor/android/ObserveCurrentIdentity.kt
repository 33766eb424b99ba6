package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.inbox.PendingChatRepository
import app.brarolor.android.inbox.PendingVerificationStore

/**
 * Observes [IdentityRepository.currentIdentityId] and sets the current identity on
 * [PendingChatRepository] and [app.brarolor.android.inbox.PendingVerificationStore] whenever the
 * active identity changes.
 */
internal suspend fun observeCurrentIdentity(
    identityRepository: IdentityRepository,
    pendingChatRepository: PendingChatRepository,
    pendingVerificationStore: PendingVerificationStore,
) {
    // This call keeps suspending while the flow emits. It returns only when the flow completes,
    // throws or the caller is cancelled.
    identityRepository.currentIdentityId.collect(
        CurrentIdentityCollector(pendingChatRepository, pendingVerificationStore),
    )
}
