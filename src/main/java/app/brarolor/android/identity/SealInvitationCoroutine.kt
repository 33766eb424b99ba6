/*
 * Seals an invitation payload to a recipient's X25519 inbox key using the snapshot of the identity
 * the store marks as current. Key validation is the same as in the explicit-owner variant; only
 * the snapshot lookup differs.
 */
package app.brarolor.android.identity

import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Sealed invitation, operating on the currently loaded identity. */
internal class SealInvitationCoroutine(
    private val recipientInboxPublicKey: ByteArray,
    private val repository: IdentityRepository,
    private val payload: ByteArray,
) {
    suspend operator fun invoke(): ByteArray {
        if (recipientInboxPublicKey.size != 32) {
            throw InvitationSealError.InvalidRecipientPublicKey(
                "expected 32 bytes, got ${recipientInboxPublicKey.size}"
            )
        }
        val recipientPub = try {
            X25519PublicKeyParameters(recipientInboxPublicKey, 0)
        } catch (e: IllegalArgumentException) {
            throw InvitationSealError.InvalidRecipientPublicKey(e.message ?: "parse failed")
        }
        // A missing current id and a missing snapshot for that id both surface as the same
        // IdentityNotLoaded error.
        val currentId = repository.store.loadCurrent() ?: throw InvitationSealError.IdentityNotLoaded
        val snapshot = repository.store.load(currentId) ?: throw InvitationSealError.IdentityNotLoaded
        return repository.sealInvitationLocked(snapshot, payload, recipientPub)
    }
}
