package app.brarolor.android.chats

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares a picked video for sending: the clip as picked (the container bytes; no transcode), its
 * size and length as the platform's media retriever reads them, and its first frame as poster.
 */
object ChatVideoEncoder {
    class Encoded(
        val blob: ByteArray,
        val width: Int,
        val height: Int,
        val durationSeconds: Double,
        val poster: ChatImageEncoder.Encoded?,
    )

    /** Null when the clip can't be read. */
    suspend fun encode(context: Context, uri: Uri): Encoded? = withContext(Dispatchers.IO) {
        val blob = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return@withContext null
        val retriever = MediaMetadataRetriever()
        try {
            runCatching { retriever.setDataSource(context, uri) }
            fun number(key: Int) = runCatching { retriever.extractMetadata(key)?.toLong() }.getOrNull() ?: 0L
            val poster = runCatching { retriever.getFrameAtTime(0)?.let(ChatImageEncoder::encode) }.getOrNull()
            Encoded(
                blob,
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000.0,
                poster,
            )
        } finally {
            runCatching { retriever.release() }
        }
    }
}
