package app.brarolor.android.chats

// Until the media part is in, the photo types the report flow names, with no photo on any message.
// The media part brings the real ones; this file then goes.

/** A message's photo (the media part's). */
class ChatImageAttachment

/** Opens a message's photo (the media part's). */
interface ChatImageLoader {
    suspend fun fetchPlaintext(attachment: ChatImageAttachment): ByteArray?
}

/** The message's photo: none before the media part. */
val ChatMessage.imageAttachment: ChatImageAttachment? get() = null
