package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.withTimeoutOrNull

/** Current identity id, waiting briefly if it is not known yet. */
suspend fun pendingChatsOwnerId(identityRepository: IdentityRepository): IdentityId? =
    identityRepository.currentIdentityId.value
        ?: withTimeoutOrNull(5000L) {
            // Gives null if no id appears within 5000 ms, so callers must handle a missing owner.
            awaitCurrentIdentityId(identityRepository)
        }
