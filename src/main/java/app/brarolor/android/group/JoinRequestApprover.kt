/*
 * Turns the sealed join requests in the intro-request store into readable [pending] entries and
 * carries out the admin's answer to each. [start] must run first: it follows the store's list and
 * rebuilds [pending] through open on every change, so before it runs, approve returns NotFound and
 * decline does nothing. Approving runs proof, pending-anchor record, relayer anchoring, adoption,
 * group save, anchor cleanup, event and invitation, and only then consumes the request. Declining
 * writes a tombstone and consumes.
 */
package app.brarolor.android.group

import app.brarolor.android.chain.GroupProofUpdateInput
import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.chain.commitmentOf
import app.brarolor.android.chain.governanceMemberOf
import app.brarolor.android.chain.memberRootOf
import app.brarolor.android.chain.proveGroupUpdate
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.InboxTransport
import app.brarolor.android.transport.TransportInboxId
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The admin's side of joining: each join request received on an invite link's intro inbox, opened
 * with that link's key, stands in [pending] until it is approved (the new member set is anchored,
 * adopted once it lands, and the joiner is sent the group) or declined (later requests of that
 * joiner to that group are dropped).
 */
class JoinRequestApprover(
    private val requests: IntroRequestStore,
    private val introKeys: IntroKeyStore,
    private val identities: IdentityRepository,
    private val groups: GroupRepository,
    private val relayer: RelayerClient,
    private val pendingAnchors: PendingAnchorStore,
    private val events: GroupSystemEventRecording,
    private val transport: InboxTransport,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) : JoinRequestApproving {
    /** Whether a request's signature of the group's rules stands. */
    enum class RulesAgreement { AGREED, NOT_SIGNED, INVALID, UNKNOWN_RULES, NOT_REQUIRED }

    /** One request to join [groupId] (hex), held by the admin identity [ownerIdentityId]. */
    class PendingRequest(
        val requestId: String,
        val groupId: String,
        val ownerIdentityId: String,
        val introPublicKey: ByteArray,
        val payload: JoinRequestPayload,
        val agreement: RulesAgreement,
    )

    /**
     * NotFound means the id is not in the current [pending] snapshot; Failed carries the message
     * of any other exception thrown along the way.
     */
    sealed class ApproveOutcome {
        data object Approved : ApproveOutcome()
        data object NotFound : ApproveOutcome()
        data class Failed(val reason: String) : ApproveOutcome()
    }

    /**
     * Rebuilt as a whole on each store change, never edited in place, so approve and decline read
     * a snapshot.
     */
    private val _pending = MutableStateFlow<List<PendingRequest>>(emptyList())
    override val pending: StateFlow<List<PendingRequest>> = _pending.asStateFlow()
    private val random = SecureRandom()

    override fun start() {
        // open reads the store's tombstones on each call, so a decline filters that joiner's other
        // requests from [pending] as soon as the store emits its next list.
        scope.launch { requests.requests.collect { _pending.value = open(it) } }
    }

    override suspend fun approve(requestId: String): ApproveOutcome = try {
        // This NoSuchElementException is what the catch below maps to NotFound.
        val request = pending.value.firstOrNull { it.requestId == requestId } ?: throw NoSuchElementException()
        val owner = IdentityId(request.ownerIdentityId)
        val group = groups.findForOwner(owner, request.groupId) ?: throw IllegalStateException("the group is gone")
        // first throws NoSuchElementException when the owner identity is absent, so that case also
        // ends as NotFound.
        val me = identities.identities.value.first { it.id == owner }
        val payload = request.payload
        val joiner = governanceMemberOf(payload.joinerBlsPublicKey)
        val saltNew = ByteArray(32).also(random::nextBytes)
        // Sorting by the compressed key bytes gives memberRootOf one fixed order of the new member
        // set.
        val newMembers = (group.members + joiner).sortedWith(compareBy(byteArrayLexComparator()) { it.publicKeyCompressed })
        // The proof is made over the current members, signed by the admin at its index there, and
        // binds the old epoch and salt to the new root and fresh salt.
        val proof = proveGroupUpdate(
            GroupProofUpdateInput(
                group.groupType, group.tier, group.members, identities.blsSecretKey() ?: throw IllegalStateException("no identity"),
                group.members.indexOfFirst { it.publicKeyCompressed.contentEquals(me.blsPublicKey) }, group.epoch,
                memberRootOf(newMembers), group.groupIdBytes, group.salt, saltNew,
            ),
        )
        // Recorded before the relayer call so that the pending list read back on the next lines
        // already holds this anchor.
        pendingAnchors.record(PendingAnchor(group.groupIdBytes, owner.value, group.epoch, joiner.publicKeyCompressed, joiner.leafHash, saltNew, clock()))
        val landed = relayer.anchorUpdate(group.groupType, group.groupIdBytes, proof)
        // Null means the landed commitment matches none of the pending anchors, and the approval
        // fails here.
        val adopted = adoptLandedAnchor(group, landed, pendingAnchors.pending(group.groupIdBytes, owner.value), ::commitmentOf)
            ?: throw IllegalStateException("the anchored members are not these")
        val profile = joinerMemberProfile(
            payload.displayName, payload.joinerInboxPublicKey, payload.joinerSendingPublicKey, payload.rulesHash, payload.rulesSignature,
            group.invitationMessage,
        )
        val joinerHex = payload.joinerBlsPublicKey.toHexLower()
        // The joiner's profile is keyed by its BLS key in lowercase hex, the same key used in the
        // event below.
        val joined = adopted.group.copy(memberProfiles = adopted.group.memberProfiles + (joinerHex to profile), isPublishedOnChain = true)
        groups.insertOrUpdate(joined)
        // Clears through the old epoch, which removes the anchor recorded above and any older
        // ones.
        pendingAnchors.clear(group.groupIdBytes, owner.value, group.epoch)
        events.recordMemberJoined(joined.id, owner.value, joined.groupType, joinerHex, payload.displayName, clock())
        // The joiner is sent the group it is now a member of, under the link it asked through.
        val invitation = GroupInvitationPayload.of(joined, me.name, request.introPublicKey, clock())
        val sealed = identities.sealInvitationAs(owner, payload.joinerInboxPublicKey, Json.encodeToString(GroupInvitationPayload.serializer(), invitation).toByteArray())
        transport.publish(TransportInboxId(IdentityRepository.inboxTag(payload.joinerInboxPublicKey)), sealed)
        // Consumed last, so a failure at any earlier step leaves the request in [pending] for
        // another try.
        requests.consume(requestId)
        ApproveOutcome.Approved
    } catch (e: CancellationException) {
        throw e
    } catch (e: NoSuchElementException) {
        ApproveOutcome.NotFound
    } catch (e: Exception) {
        ApproveOutcome.Failed(e.message ?: e.toString())
    }

    override suspend fun decline(requestId: String) {
        val request = pending.value.firstOrNull { it.requestId == requestId } ?: return
        // The tombstone is the group id and joiner inbox key in hex, for example "ab12:01ff", so
        // open drops every later request of that joiner to that group.
        requests.recordDeclined(collapseKeyOf(request.groupId, request.payload))
        requests.consume(requestId)
    }

    /** The requests that open under their link's key, for a group their admin holds, and whose joiner was not declined. */
    private suspend fun open(received: List<IntroRequest>): List<PendingRequest> {
        val declined = requests.declinedCollapseKeys()
        return received.mapNotNull { request ->
            val entry = introKeys.find(request.targetIntroPublicKey) ?: return@mapNotNull null
            val payload = runCatching {
                // Any failure to open or parse ends in runCatching, and the request is left out of
                // [pending] but stays in the store.
                val (sender, bytes) = IdentityRepository.openSealed(entry.introSecretKey, request.payload)
                // A payload whose sealing key differs from the inbox key it names is dropped.
                Json.decodeFromString(JoinRequestPayload.serializer(), String(bytes)).takeIf { sender.contentEquals(it.joinerInboxPublicKey) }
            }.getOrNull() ?: return@mapNotNull null
            val group = groups.findForOwner(entry.ownerIdentityId, entry.groupId) ?: return@mapNotNull null
            // Checked against group.id, the same id decline puts into the collapse key.
            if (collapseKeyOf(group.id, payload) in declined) return@mapNotNull null
            PendingRequest(request.id, group.id, entry.ownerIdentityId.value, entry.introPublicKey, payload, rulesAgreementFor(payload, group.invitationMessage))
        }
    }

    private fun collapseKeyOf(groupId: String, payload: JoinRequestPayload) = groupId + ":" + payload.joinerInboxPublicKey.toHexLower()
}
