package app.brarolor.android

import android.net.Uri

import app.brarolor.android.chats.ChatImageEncoder
import app.brarolor.android.chats.ChatVideoEncoder

/**
 * A synthetic clip: the debug test image encoded as poster frame over the
 * fixed `uitest-video-blob` payload. The given uri is ignored.
 */
fun encodeDebugTestVideo(uri: Uri): ChatVideoEncoder.Encoded? {
    // Returns no clip at all if the debug test image fails to encode as a poster.
    val poster = ChatImageEncoder.encode(debugTestImageBytes()) ?: return null
    // Width and height come from the poster so both agree. The duration is a fixed three seconds.
    return ChatVideoEncoder.Encoded(
        blob = "uitest-video-blob".toByteArray(),
        width = poster.width,
        height = poster.height,
        durationSeconds = 3.0,
        poster = poster,
    )
}
