package app.brarolor.android.inbox

import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.toHexLowercase
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.InboxTransport
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Opens the invitations that arrive in the identities' inboxes: a group the identity is not a
 * member of becomes a pending chat; a group state that counts it as a member (the admin's answer
 * to its join request) is checked against the chain before it is held.
 */
class IncomingInvitationsInteractor(
    private val transport: InboxTransport,
    private val identities: IdentityRepository,
    private val decryptor: InvitationDecryptor,
    private val recorder: PendingChatRepository,
    private val groups: GroupRepository,
    private val verifier: GroupStateVerifier,
) {
    /** Receives for the identities [identityIds] holds at each moment, until cancelled. */
    suspend fun runFanout(identityIds: Flow<List<IdentityId>>) = coroutineScope {
        var owners: List<IdentityId> = emptyList()
        launch { identityIds.collect { owners = it } }
        transport.incoming.collect { delivery ->
            val owner = identities.identities.value.firstOrNull {
                it.id in owners && IdentityRepository.inboxTag(it.inboxPublicKey) == delivery.inbox.value
            } ?: return@collect
            val invitation = try {
                decryptor.decrypt(delivery.payload, owner.id.value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A chat message or a receipt, or not sealed to this inbox.
                return@collect
            }
            val groupIdHex = invitation.groupId.toHexLowercase()
            if (owner.blsPublicKey.toHexLowercase() !in invitation.memberProfiles) {
                recorder.record(
                    PendingChat(
                        PendingChat.idFor(groupIdHex, owner.id), owner.id, invitation.introPublicKey, invitation.name,
                        invitation.inviterAlias, invitation.invitationMessage.orEmpty(), Instant.ofEpochMilli(invitation.sentAtMillis),
                    ),
                )
                return@collect
            }
            // A join sent through a link waited under the link's key; this answer names its group.
            invitation.introPublicKey?.let { recorder.delete(PendingChat.idFor(it.toHexLowercase(), owner.id)) }
            val held = groups.findForOwner(owner.id, groupIdHex)
            if (held == null || held.epoch < invitation.epoch) {
                val sender = invitation.adminEd25519PubkeyHex?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray() ?: ByteArray(0)
                verifier.verify(invitation, owner.id, sender)
            }
        }
    }
}
