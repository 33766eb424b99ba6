/*
 * Receipt sender whose send returns at once and does nothing with its arguments.
 */
package app.brarolor.android.chats

import java.util.UUID

/**
 * ``ChatReceiptSending`` that sends nothing.
 */
class NoopChatReceiptSender : ChatReceiptSending {
    override suspend fun send(
        kind: ChatReceiptPayload.Kind,
        messageIds: List<UUID>,
        groupId: ByteArray,
        recipientInboxKey: ByteArray,
    ) = Unit
}
