package app.brarolor.android.moderation

import app.brarolor.android.identity.IdentityError

/**
 * Produces a detached signature over a message with the moderation-identity
 * ("user") private key. Only the signature leaves the implementation.
 */
interface ModerationSigner {
    @Throws(IdentityError.IdentityNotLoaded::class)
    suspend fun sign(message: ByteArray): ByteArray

    /**
     * The key id of the user's own mandated key.
     */
    suspend fun userKeyId(): String
}
