package app.brarolor.android.group

import app.brarolor.android.chain.GovernanceMember
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.identity.IdentityId

/**
 * A group chat as one identity ([ownerIdentityId]) holds it. [id] is the lowercase hex of the
 * group id ([groupIdBytes]); [memberProfiles] is keyed by each member's BLS key, lowercase hex.
 */
@kotlinx.serialization.Serializable
data class ChatGroup(
    val id: String,
    val ownerIdentityId: String,
    val name: String,
    val groupType: SepGroupType,
    val createdAt: Long,
    val epoch: ULong,
    val tier: SepTier,
    val members: List<GovernanceMember>,
    val memberProfiles: Map<String, MemberProfile>,
    val groupSecret: ByteArray,
    val salt: ByteArray,
    val commitment: ByteArray? = null,
    val isPublishedOnChain: Boolean = false,
    val adminPubkeyHex: String? = null,
    val adminEd25519PubkeyHex: String? = null,
    val avatar: ByteArray? = null,
    val invitationMessage: String? = null,
    val lastReadAtMillis: Long? = null,
) {
    /** The identity that holds the group. */
    val owner: IdentityId get() = IdentityId(ownerIdentityId)

    /** The group id as the payloads carry it. */
    val groupIdBytes: ByteArray get() = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    override fun equals(other: Any?): Boolean =
        other is ChatGroup && toString() == other.toString() && groupSecret.contentEquals(other.groupSecret) &&
            salt.contentEquals(other.salt) && commitment.contentEquals(other.commitment) &&
            avatar.contentEquals(other.avatar)

    override fun hashCode(): Int = id.hashCode() * 31 + ownerIdentityId.hashCode()
}
