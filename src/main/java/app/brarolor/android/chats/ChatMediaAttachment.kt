package app.brarolor.android.chats

import android.net.Uri
import androidx.compose.ui.graphics.Color
import app.brarolor.android.design.OnymAccent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A photo or video of a message: the encrypted blob on media server [server] under its [sha256],
 * opened with [encKey] (hex) by [ChatImageCrypto].
 */
@Serializable
sealed interface ChatMediaAttachment {
    val server: String
    val sha256: String
    val encKey: String
}

@Serializable @SerialName("image")
data class ChatImageAttachment(
    override val server: String,
    override val sha256: String,
    override val encKey: String,
    val width: Int,
    val height: Int,
) : ChatMediaAttachment

@Serializable @SerialName("video")
data class ChatVideoAttachment(
    override val server: String,
    override val sha256: String,
    override val encKey: String,
    val width: Int,
    val height: Int,
    val durationSeconds: Double,
    /** The first frame, shown until the clip plays; none when the codec gave none. */
    val poster: ChatImageAttachment?,
) : ChatMediaAttachment

/** A voice note: its encrypted clip, length and the waveform drawn for it. */
@Serializable
data class ChatVoiceAttachment(
    val server: String,
    val sha256: String,
    val encKey: String,
    val durationSeconds: Double,
    val amplitudeSamples: List<Int>,
)

/** A picked photo (its bytes) or video (where to read it), not yet sent. */
sealed interface ChatMediaSource {
    data class Image(val bytes: ByteArray) : ChatMediaSource
    data class Video(val uri: Uri) : ChatMediaSource
}

/** The quoted message over a reply: its sender and text, in the sender's accent. */
data class ChatReplyQuote(val messageId: java.util.UUID, val author: String, val text: String, val accent: OnymAccent)

/** The accent is the same in both themes. */
internal fun OnymAccent.color(@Suppress("UNUSED_PARAMETER") darkTheme: Boolean): Color = color()

/** An album opened full screen at [index]. */
data class AlbumGalleryContext(val media: List<ChatMediaAttachment>, val index: Int)
