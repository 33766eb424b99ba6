package app.brarolor.android.group

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.introInboxId
import app.brarolor.android.transport.InboxTransport
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Sends a join request as the identity [myInboxId] to the group behind an invite's intro key: the
 * request is sealed to that key and published to its intro inbox, where the admin reads it.
 */
class JoinRequestSender(
    private val identities: IdentityRepository,
    private val transport: InboxTransport,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    sealed class Outcome {
        /** A relay took the request. */
        object Sent : Outcome()

        /** No relay took it. */
        object NotDelivered : Outcome()

        /** The request could not be made (no such identity, a key that doesn't seal). */
        class Failed(val reason: String) : Outcome()
    }

    /**
     * Signs [rules] for [groupId] when there are any (a link's join knows neither: the admin then
     * sees the request as unsigned).
     */
    suspend fun send(
        capability: IntroCapability,
        replyTag: String,
        myInboxId: IdentityId,
        displayName: String,
        groupId: ByteArray = ByteArray(0),
        rules: String? = null,
    ): Outcome = try {
        val me = identities.identities.value.firstOrNull { it.id == myInboxId } ?: throw IllegalStateException("no identity $myInboxId")
        val agreed = GroupRules.normalized(rules)
        val payload = JoinRequestPayload(
            groupId = groupId, replyTag = replyTag, displayName = displayName.trim(),
            joinerInboxPublicKey = me.inboxPublicKey, joinerSendingPublicKey = me.sendingPublicKey, joinerBlsPublicKey = me.blsPublicKey,
            rulesHash = agreed?.let(GroupRules::hash),
            rulesSignature = agreed?.let { identities.signWithStellarKeyAs(myInboxId, GroupRules.agreementMessage(it, groupId)) },
            sentAtMillis = clock(),
        )
        val sealed = identities.sealInvitationAs(myInboxId, capability.introPublicKey, Json.encodeToString(JoinRequestPayload.serializer(), payload).toByteArray())
        if (transport.publish(introInboxId(capability.introPublicKey), sealed)) Outcome.Sent else Outcome.NotDelivered
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Outcome.Failed(e.message ?: e.toString())
    }
}
