package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.moderation.ModerationRepository
import kotlinx.coroutines.flow.first

/**
 * Once the first non-empty identity list arrives, purge moderation rows
 * whose identity is no longer present. Unlike [identityRemovalHandler], it
 * does not wait for a particular identity to disappear.
 */
internal suspend fun OnymApplication.purgeOnceIdentitiesLoaded(
    identityRepository: IdentityRepository,
    moderationRepository: ModerationRepository,
) {
    // Suspends until a non-empty list arrives; if none ever does, no purge runs.
    identityRepository.identities.first { it.isNotEmpty() }
    runCatching {
        moderationRepository.purgeForRemovedIdentities {
            // Read at purge time, not from the list awaited above.
            ModerationIdentityRemoval.keepSet(identityRepository.identities.value)
        }
    }
}
