package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.identity.IdentityId
import java.util.UUID

/** One chat message as the identity [ownerIdentityIdHex] holds it, sent or received. */
data class ChatMessage(
    val id: UUID,
    val groupId: String,
    val ownerIdentityIdHex: IdentityId,
    val senderBlsPubkeyHex: String,
    val body: String,
    val sentAtMillis: Long,
    val direction: MessageDirection,
    val status: MessageStatus,
    val replyTo: UUID? = null,
    val groupType: SepGroupType = SepGroupType.TYRANNY,
    val moderationProof: ByteArray? = null,
    val media: List<ChatMediaAttachment> = emptyList(),
    val voiceAttachment: ChatVoiceAttachment? = null,
) {
    /** The photo a report discloses: the message's first, when it is one. */
    val imageAttachment: ChatImageAttachment? get() = media.firstOrNull() as? ChatImageAttachment

    override fun equals(other: Any?): Boolean =
        other is ChatMessage && copy(moderationProof = null).toString() == other.copy(moderationProof = null).toString() &&
            moderationProof.contentEquals(other.moderationProof)

    override fun hashCode(): Int = id.hashCode()
}
