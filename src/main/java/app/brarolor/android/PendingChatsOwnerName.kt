package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolve the owner identity's display name for pending-chats UI.
 * Waits briefly for identities to load; falls back to an empty string.
 */
suspend fun pendingChatsOwnerName(
    identityRepository: IdentityRepository,
    ownerId: IdentityId,
): String {
    // Waits only when nothing is loaded yet. After 5000 ms it reads whatever is there, which may
    // still be empty.
    if (identityRepository.identities.value.isEmpty()) {
        withTimeoutOrNull(5000L) {
            identityRepository.identities.first { it.isNotEmpty() }
        }
    }
    // An unknown owner, or a list still empty after the wait, gives an empty string rather than
    // null.
    return identityRepository.identities.value.firstOrNull { it.id == ownerId }?.name ?: ""
}
