package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.moderation.ModerationRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wires identity removal to the moderation purge: once the identity list is
 * loaded, a launched task waits until the list no longer contains the removed
 * identity, then purges moderation data for the identities still present.
 */
internal fun OnymApplication.identityRemovalHandler(
    identityRepository: IdentityRepository,
    moderationRepository: ModerationRepository,
): suspend (IdentityId) -> Unit {
    return { removedId ->
        if (ModerationIdentityRemoval.containsIdentity(identityRepository.identities.value, removedId)) {
            // Launched so the caller returns without waiting for the list to drop the removed
            // identity.
            applicationScope.launch {
                purgeRemovedIdentities(identityRepository, moderationRepository, removedId)
            }
        }
    }
}

private suspend fun purgeRemovedIdentities(
    identityRepository: IdentityRepository,
    moderationRepository: ModerationRepository,
    removedId: IdentityId,
) {
    // Suspends until the list lacks removedId, so it cannot land in the keep set; if it never
    // disappears, no purge runs.
    identityRepository.identities.first { summaries ->
        summaries.none { it.id == removedId }
    }
    // Purge failures are discarded.
    runCatching {
        moderationRepository.purgeForRemovedIdentities {
            ModerationIdentityRemoval.keepSet(identityRepository.identities.value)
        }
    }
}
