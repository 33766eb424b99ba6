package app.brarolor.android.chats

import java.util.UUID

/** Sends receipts for received messages to their sender's inbox key. */
interface ChatReceiptSending {
    suspend fun send(
        kind: ChatReceiptPayload.Kind,
        messageIds: List<UUID>,
        groupId: ByteArray,
        recipientInboxKey: ByteArray,
    )
}
