package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.moderation.keyReference

/**
 * Helpers for handling moderation state when an identity is removed.
 *
 * Pure/stateless so the conditional is unit-testable without a `Context`.
 */
object ModerationIdentityRemoval {
    /** Does the identity list contain an entry with the id [removed]? */
    fun containsIdentity(summaries: List<IdentitySummary>, removed: IdentityId): Boolean =
        summaries.any { it.id == removed }

    /** The key references of the remaining identities. */
    fun keepSet(summaries: List<IdentitySummary>): Set<String> =
        summaries.mapTo(mutableSetOf()) { keyReference(it.sendingPublicKey) }
}
