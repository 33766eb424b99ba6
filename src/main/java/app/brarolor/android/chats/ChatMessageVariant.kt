package app.brarolor.android.chats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a chat message carries, by group type. */
@Serializable
sealed interface ChatMessageVariant {
    /** A text in a tyranny group. */
    @Serializable @SerialName("tyranny")
    data class Tyranny(
        val body: String,
        /** The photos and videos of the message, in order; an album holds several. */
        val media: List<ChatMediaAttachment> = emptyList(),
        val voice: ChatVoiceAttachment? = null,
    ) : ChatMessageVariant
}
