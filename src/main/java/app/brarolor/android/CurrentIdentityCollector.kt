package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.inbox.PendingChatRepository
import app.brarolor.android.inbox.PendingVerificationStore
import kotlinx.coroutines.flow.FlowCollector

// Passes the active identity on to the pending chats and the pending verifications.
internal class CurrentIdentityCollector(
    private val pendingChatRepository: PendingChatRepository,
    private val pendingVerificationStore: PendingVerificationStore,
) : FlowCollector<IdentityId?> {
    /**
     * A null identity is passed on unchanged. Chats are updated before verifications, so if the
     * first call throws, the second store is not updated.
     */
    override suspend fun emit(value: IdentityId?) {
        pendingChatRepository.setCurrentIdentity(value)
        pendingVerificationStore.setCurrentIdentity(value)
    }
}
