package app.brarolor.android.group

import app.brarolor.android.chain.GovernanceMember
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import kotlinx.serialization.Serializable

/**
 * A group's state as an admin sends it, sealed to one inbox key: to an invitee before it joins
 * (it is not among [members]; [introPublicKey] is where its join request goes), and to a joiner
 * once its membership is anchored. The receiver checks [commitment] against the chain before it
 * holds the group.
 */
@Serializable
class GroupInvitationPayload(
    val v: Int = 1,
    val groupId: ByteArray,
    val name: String,
    val groupType: SepGroupType,
    val tier: SepTier,
    val epoch: ULong,
    val members: List<GovernanceMember>,
    val memberProfiles: Map<String, MemberProfile>,
    val groupSecret: ByteArray,
    val salt: ByteArray,
    val commitment: ByteArray?,
    val adminPubkeyHex: String?,
    val adminEd25519PubkeyHex: String?,
    val inviterAlias: String,
    val invitationMessage: String?,
    val introPublicKey: ByteArray?,
    val createdAt: Long,
    val sentAtMillis: Long,
) {
    /** The group as [owner] holds it once it is a member. */
    fun toChatGroup(owner: String): ChatGroup = ChatGroup(
        id = groupId.toHexLowercase(), ownerIdentityId = owner, name = name, groupType = groupType, createdAt = createdAt,
        epoch = epoch, tier = tier, members = members, memberProfiles = memberProfiles, groupSecret = groupSecret, salt = salt,
        commitment = commitment, isPublishedOnChain = commitment != null, adminPubkeyHex = adminPubkeyHex,
        adminEd25519PubkeyHex = adminEd25519PubkeyHex, invitationMessage = invitationMessage,
    )

    companion object {
        /** [group]'s state, sent by [inviterAlias], pointing joiners at [introPublicKey]. */
        fun of(group: ChatGroup, inviterAlias: String, introPublicKey: ByteArray?, now: Long): GroupInvitationPayload =
            GroupInvitationPayload(
                groupId = group.groupIdBytes, name = group.name, groupType = group.groupType, tier = group.tier, epoch = group.epoch,
                members = group.members, memberProfiles = group.memberProfiles, groupSecret = group.groupSecret, salt = group.salt,
                commitment = group.commitment, adminPubkeyHex = group.adminPubkeyHex, adminEd25519PubkeyHex = group.adminEd25519PubkeyHex,
                inviterAlias = inviterAlias, invitationMessage = group.invitationMessage, introPublicKey = introPublicKey,
                createdAt = group.createdAt, sentAtMillis = now,
            )
    }
}
