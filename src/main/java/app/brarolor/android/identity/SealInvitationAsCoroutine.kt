/*
 * Seals an invitation payload to a recipient's X25519 inbox key using the stored snapshot of an
 * explicitly given owner identity. The key length is checked first, then the key is parsed, then
 * the owner's snapshot is loaded, and the repository's sealInvitationLocked does the sealing.
 */
package app.brarolor.android.identity

import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Mirror of [SealInvitationCoroutine] that seals with an explicit
 * `ownerIdentityId`'s snapshot rather than the currently-loaded identity.
 */
internal class SealInvitationAsCoroutine(
    private val recipientInboxPublicKey: ByteArray,
    private val repository: IdentityRepository,
    private val ownerIdentityId: IdentityId,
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
        // Loads by the given id, so this works even when another identity is current; a missing
        // snapshot fails as IdentityNotLoaded.
        val snapshot = repository.store.load(ownerIdentityId)
            ?: throw InvitationSealError.IdentityNotLoaded
        return repository.sealInvitationLocked(snapshot, payload, recipientPub)
    }
}
