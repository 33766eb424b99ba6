package app.brarolor.android.group

import app.brarolor.android.identity.IdentityId
import kotlinx.serialization.Serializable

/**
 * One invite link of a group: an X25519 intro keypair whose public half the link carries, owned by
 * the identity [ownerIdentityId] that admits joiners to [groupId]. A revoked key stays listed, but
 * requests sealed to it are no longer taken.
 */
@Serializable
class IntroKeyEntry(
    val introPublicKey: ByteArray,
    val introSecretKey: ByteArray,
    val ownerIdentityId: IdentityId,
    val groupId: String,
    val createdAtMillis: Long,
    val label: String? = null,
    val revoked: Boolean = false,
) {
    fun revokedCopy(): IntroKeyEntry =
        IntroKeyEntry(introPublicKey, introSecretKey, ownerIdentityId, groupId, createdAtMillis, label, true)
}
