/*
 * Group creation runs in one fixed order: check the identity, invitees and governance, then make
 * random ids and the first commitment, then anchor it and read it back from the chain. Only after
 * that is the group built and stored, the intro key made and handed to onIntroKey, and one shared
 * payload sealed and published per invitee. The progress callback is called at each stage, in that
 * order. A failure before the group is stored leaves nothing saved; a failure while publishing
 * leaves the group saved and earlier invitees already invited.
 */
package app.brarolor.android.group

import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.chain.commitmentOf
import app.brarolor.android.chain.governanceMemberOf
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportInboxId
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Creates a group as the active identity, its admin and first member: anchors its first
 * commitment through the relayer, reads it back from the chain, stores the group, then seals an
 * invitation to each invitee's inbox key and sends it over the transport. Each group gets an intro
 * key, where invitees send their join requests; [onIntroKey] keeps its secret for the admin.
 */
class CreateGroupInteractor(
    private val identities: IdentityRepository,
    private val groups: GroupRepository,
    private val relayer: RelayerClient,
    private val transport: InboxTransport,
    private val onIntroKey: suspend (group: ChatGroup, introPublicKey: ByteArray, introSecretKey: ByteArray) -> Unit = { _, _, _ -> },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // One generator per interactor supplies the group id, salt, group secret and intro key of
    // every create call.
    private val random = SecureRandom()

    suspend fun create(
        name: String,
        invitationMessage: String,
        invitees: List<ByteArray>,
        groupType: SepGroupType,
        avatarBytes: ByteArray?,
        onProgress: (CreateGroupProgress) -> Unit,
    ): ChatGroup {
        onProgress(CreateGroupProgress.Validating)
        val me = identities.currentIdentity() ?: throw CreateGroupError.NoIdentity
        // Keys are checked before any chain work. The index is zero-based but the message adds
        // one, so a 31-byte third key reports "invitee 3".
        invitees.forEachIndexed { i, key -> if (key.size != 32) throw CreateGroupError.InvalidInvitee(i) }
        // Only TYRANNY passes; any other type throws before any random bytes are drawn or the
        // network is touched.
        if (groupType != SepGroupType.TYRANNY) throw CreateGroupError.UnsupportedGovernance(groupType.name)
        fun randomBytes() = ByteArray(32).also(random::nextBytes)
        val groupId = randomBytes()
        val salt = randomBytes()
        // The creator is the sole member, and the commitment covers that list at tier SMALL, epoch
        // 0, with the fresh salt.
        val members = listOf(governanceMemberOf(me.blsPublicKey))
        val commitment = commitmentOf(members, SepTier.SMALL, 0UL, salt)
        onProgress(CreateGroupProgress.Anchoring)
        // Proving is reported only once anchorCreate returns, and the last history entry counts as
        // the landed one, so an empty history gives null.
        val landed = try {
            relayer.anchorCreate(groupType, groupId, commitment)
            onProgress(CreateGroupProgress.Proving)
            relayer.history(groupType, groupId).lastOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw CreateGroupError.Anchoring(e.message ?: e.toString())
        }
        // A missing entry and a different commitment both fail here, before anything is stored.
        if (landed == null || !landed.commitment.contentEquals(commitment)) throw CreateGroupError.Anchoring("the commitment did not land")
        val myBlsHex = me.blsPublicKey.toHexLowercase()
        val group = ChatGroup(
            id = groupId.toHexLowercase(), ownerIdentityId = me.id.value, name = name.trim(), groupType = groupType,
            createdAt = clock(), epoch = 0UL, tier = SepTier.SMALL, members = members,
            memberProfiles = mapOf(myBlsHex to MemberProfile(me.name, me.inboxPublicKey, me.sendingPublicKey)),
            groupSecret = randomBytes(), salt = salt, commitment = commitment, isPublishedOnChain = true,
            adminPubkeyHex = myBlsHex, adminEd25519PubkeyHex = me.sendingPublicKey.toHexLowercase(), avatar = avatarBytes,
            invitationMessage = GroupRules.normalized(invitationMessage),
        )
        // The group is saved before any invitation is sent.
        groups.insertOrUpdate(group)
        // Each group gets a fresh X25519 pair, and its secret reaches onIntroKey before any
        // invitee learns the public key.
        val intro = X25519PrivateKeyParameters(random)
        val introPublicKey = intro.generatePublicKey().encoded
        onIntroKey(group, introPublicKey, intro.encoded)
        onProgress(CreateGroupProgress.SendingInvitations(invitees.size))
        // The payload is encoded once and sealed separately for each invitee; sentAtMillis takes a
        // second clock reading.
        val payload = Json.encodeToString(GroupInvitationPayload.serializer(), GroupInvitationPayload.of(group, me.name, introPublicKey, clock()))
            .toByteArray()
        // An exception from sealing or publishing ends the loop, so later invitees get nothing.
        for (invitee in invitees) {
            val sealed = identities.sealInvitation(invitee, payload)
            transport.publish(TransportInboxId(IdentityRepository.inboxTag(invitee)), sealed)
        }
        return group
    }
}
