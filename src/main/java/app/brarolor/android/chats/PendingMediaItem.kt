package app.brarolor.android.chats

import android.graphics.Bitmap

import java.util.UUID

/**
 * A picked-but-not-yet-sent media attachment: an optional thumbnail, the
 * picked source, and a stable id.
 */
data class PendingMediaItem(
    val id: UUID,
    val thumbnail: Bitmap?,
    val source: ChatMediaSource,
)
