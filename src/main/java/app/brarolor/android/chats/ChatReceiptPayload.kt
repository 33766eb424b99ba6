package app.brarolor.android.chats

import java.util.UUID
import kotlinx.serialization.Serializable

/** A delivered or read receipt for messages of one group, sealed to the messages' sender. */
@Serializable
class ChatReceiptPayload(
    val kind: Kind,
    val messageIds: List<@Serializable(with = UuidStringSerializer::class) UUID>,
    val groupId: ByteArray,
) {
    enum class Kind(val status: MessageStatus) { DELIVERED(MessageStatus.DELIVERED), READ(MessageStatus.READ) }
}
