package app.brarolor.android.chats

import app.brarolor.android.group.GroupRepository
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.InboxDelivery
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The receive path: opens what arrives in an identity's inbox and stores it. A chat message from
 * a member of one of that identity's groups is stored as RECEIVED and answered with a delivered
 * receipt; a receipt moves the identity's own messages up to DELIVERED or READ, never back.
 */
class ChatInboxReceiver(
    private val identities: IdentityRepository,
    private val groupRepository: GroupRepository,
    private val messageRepository: MessageRepository,
    private val receipts: ChatReceiptSender,
) {
    suspend fun receive(delivery: InboxDelivery) {
        val owner = identities.identities.value
            .firstOrNull { IdentityRepository.inboxTag(it.inboxPublicKey) == delivery.inbox.value }?.id ?: return
        val (senderInbox, bytes) = try {
            identities.openSealedAs(owner, delivery.payload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Not sealed to this inbox, or altered on the way.
            return
        }
        val text = String(bytes)
        if ("kind" in Json.parseToJsonElement(text).jsonObject) {
            val receipt = Json.decodeFromString(ChatReceiptPayload.serializer(), text)
            for (id in receipt.messageIds) {
                val message = messageRepository.find(id, owner) ?: continue
                val rank = message.status.deliveryRank ?: continue
                if (message.direction == MessageDirection.OUTGOING && rank < receipt.kind.status.deliveryRank!!) {
                    messageRepository.updateStatus(id, owner, receipt.kind.status)
                }
            }
            return
        }
        val payload = Json.decodeFromString(ChatMessagePayload.serializer(), text)
        val group = groupRepository.findForOwner(owner, SendMessageInteractor.toHexLowercase(payload.groupId)) ?: return
        // Only a member may write, and only with the inbox key the group knows for them.
        val profile = group.memberProfiles[payload.senderBlsPublicKeyHex] ?: return
        if (!profile.inboxPublicKey.contentEquals(senderInbox)) return
        if (messageRepository.find(payload.messageId, owner) != null) return
        val variant = when (val variant = payload.variant) {
            is ChatMessageVariant.Tyranny -> variant
        }
        messageRepository.append(
            ChatMessage(
                payload.messageId, group.id, owner, payload.senderBlsPublicKeyHex, variant.body, payload.sentAtMillis,
                MessageDirection.INCOMING, MessageStatus.RECEIVED, payload.replyTo, group.groupType, payload.moderationProof,
                variant.media, variant.voice,
            ),
        )
        receipts.sendAs(owner, ChatReceiptPayload.Kind.DELIVERED, listOf(payload.messageId), payload.groupId, senderInbox)
    }
}
