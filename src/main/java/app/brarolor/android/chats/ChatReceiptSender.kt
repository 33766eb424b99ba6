package app.brarolor.android.chats

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.InboxTransport
import java.util.UUID
import kotlinx.serialization.json.Json

/** [ChatReceiptSending] that seals each receipt to the sender's inbox key and publishes it. */
class ChatReceiptSender(
    private val identities: IdentityRepository,
    private val transport: InboxTransport,
) : ChatReceiptSending {
    /** Sends as the active identity. */
    override suspend fun send(
        kind: ChatReceiptPayload.Kind,
        messageIds: List<UUID>,
        groupId: ByteArray,
        recipientInboxKey: ByteArray,
    ) {
        identities.currentIdentityId.value?.let { sendAs(it, kind, messageIds, groupId, recipientInboxKey) }
    }

    /** Sends as [owner], the identity that holds the messages. */
    suspend fun sendAs(
        owner: IdentityId,
        kind: ChatReceiptPayload.Kind,
        messageIds: List<UUID>,
        groupId: ByteArray,
        recipientInboxKey: ByteArray,
    ) {
        if (messageIds.isEmpty()) return
        val bytes = Json.encodeToString(ChatReceiptPayload.serializer(), ChatReceiptPayload(kind, messageIds, groupId)).toByteArray()
        SendMessageInteractor.publishSealed(identities, transport, owner, bytes, listOf(recipientInboxKey))
    }
}
