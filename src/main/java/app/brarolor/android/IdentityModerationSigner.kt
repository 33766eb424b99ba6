package app.brarolor.android

import app.brarolor.android.identity.IdentityError
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.moderation.ModerationSigner
import app.brarolor.android.moderation.keyReference

/**
 * [ModerationSigner] backed by the local identity: identifies the user by their Stellar
 * public key (bootstrapping the identity if needed) and signs with the Stellar key.
 */
class IdentityModerationSigner(private val repository: IdentityRepository) : ModerationSigner {
    /**
     * Bootstraps first, so asking for the key id can load the identity as a side effect.
     */
    override suspend fun userKeyId(): String =
        keyReference(repository.bootstrap().stellarPublicKey)

    @Throws(IdentityError.IdentityNotLoaded::class)
    override suspend fun sign(message: ByteArray): ByteArray {
        // Bootstrap runs before signing so the Stellar key is loaded first.
        repository.bootstrap()
        return repository.signWithStellarKey(message)
    }
}
