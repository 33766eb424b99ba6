package app.brarolor.android.inbox

import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.chain.RelayerError
import app.brarolor.android.chain.commitmentOf
import app.brarolor.android.group.GroupInvitationPayload
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.toHexLowercase
import app.brarolor.android.identity.IdentityId
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks a group state sent to a member against the chain before the member holds it: the
 * commitment its members, tier, epoch and salt make must be the group's last anchored one. While
 * the chain is behind, it checks again; a state that matches becomes the member's group.
 */
class GroupStateVerifier(
    private val store: PendingVerificationStore,
    private val groups: GroupRepository,
    private val relayer: RelayerClient,
    private val scope: CoroutineScope,
    internal val refreshTimeoutMillis: Long = 30_000L,
) {
    /** A state kept to check again. */
    class LocalDeferral(val invitation: GroupInvitationPayload, val ownerIdentityId: IdentityId, val senderEd25519PublicKey: ByteArray)

    private val parked = HashMap<String, LocalDeferral>()

    /** Run for a parked state once the chain may have caught up. */
    internal var reverify: (suspend (GroupInvitationPayload, IdentityId, ByteArray) -> Unit)? = ::verify

    /** Drops the verifications of groups as they come to be held. */
    fun start() = scope.launch { groups.snapshots.collect(GroupStateVerifierStartCollector(this@GroupStateVerifier)) }

    suspend fun verify(invitation: GroupInvitationPayload, owner: IdentityId, senderEd25519PublicKey: ByteArray) {
        val hex = invitation.groupId.toHexLowercase()
        val deferral = LocalDeferral(invitation, owner, senderEd25519PublicKey)
        synchronized(parked) { parked[hex] = deferral }
        if (store.find(hex, owner) == null) scope.launch { scheduleTimeout(hex) }
        store.put(hex, owner, invitation.name, PendingGroupVerification.Status.VERIFYING)
        val status = try {
            val last = relayer.history(invitation.groupType, invitation.groupId).lastOrNull()
            val expected = commitmentOf(invitation.members, invitation.tier, invitation.epoch, invitation.salt)
            when {
                last == null || last.epoch < invitation.epoch -> PendingGroupVerification.Status.CHAIN_SETTLING
                last.epoch == invitation.epoch && last.commitment.contentEquals(expected) -> null
                else -> PendingGroupVerification.Status.UNREACHABLE
            }
        } catch (e: RelayerError.NotConfigured) {
            PendingGroupVerification.Status.CHAIN_NOT_CONFIGURED
        } catch (e: IOException) {
            PendingGroupVerification.Status.CHAIN_UNREACHABLE
        } catch (e: RelayerError.Rejected) {
            PendingGroupVerification.Status.CHAIN_UNREACHABLE
        }
        when (status) {
            null -> {
                synchronized(parked) { parked.remove(hex) }
                groups.insertOrUpdate(invitation.toChatGroup(owner.value))
            }
            PendingGroupVerification.Status.CHAIN_SETTLING -> {
                store.put(hex, owner, invitation.name, status)
                scope.launch { scheduleRecheckAfterDelay(deferral) }
            }
            else -> store.put(hex, owner, invitation.name, status)
        }
    }

    /** Drops the verifications of the groups [heldGroupIds]. */
    fun resolve(heldGroupIds: Set<String>) = store.removeGroups(heldGroupIds)

    internal fun markUnreachableIfStillVerifying(groupIdHex: String) {
        val deferral = synchronized(parked) { parked[groupIdHex] } ?: return
        val current = store.find(groupIdHex, deferral.ownerIdentityId) ?: return
        if (current.status == PendingGroupVerification.Status.VERIFYING) {
            store.put(groupIdHex, deferral.ownerIdentityId, current.groupName, PendingGroupVerification.Status.UNREACHABLE)
        }
    }

    /** Checks the parked state of the group again. */
    suspend fun retry(groupIdHex: String) {
        val deferral = synchronized(parked) { parked[groupIdHex] } ?: return
        verify(deferral.invitation, deferral.ownerIdentityId, deferral.senderEd25519PublicKey)
    }
}
