package app.brarolor.android.chats

import java.util.UUID
import kotlinx.serialization.Serializable

/** A chat message as it travels, sealed to each recipient's inbox key. */
@Serializable
class ChatMessagePayload(
    val v: Int,
    @Serializable(with = UuidStringSerializer::class) val messageId: UUID,
    val groupId: ByteArray,
    val senderBlsPublicKeyHex: String,
    val sentAtMillis: Long,
    @Serializable(with = UuidStringSerializer::class) val replyTo: UUID?,
    val variant: ChatMessageVariant,
    val moderationProof: ByteArray?,
)
