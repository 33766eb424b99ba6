package app.brarolor.android

import app.brarolor.android.group.IntroKeyStore
import app.brarolor.android.identity.IdentityId

/**
 * Deletes the intro keypairs owned by [identityId] from [store].
 */
internal suspend fun deleteIntroKeysForOwner(
    identityId: IdentityId,
    store: IntroKeyStore,
) {
    // Deletion is keyed by owner, so no individual key ids are needed.
    store.deleteForOwner(identityId.value)
}
