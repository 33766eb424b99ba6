package app.brarolor.android.chats

import android.graphics.Bitmap
import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.strings.R
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A bubble's inside: the quoted reply, its photos, video or album, its voice note and its text. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BubbleBody(
    text: String,
    fill: Color,
    textColor: Color,
    messageId: UUID,
    onRetry: (() -> Unit)?,
    media: List<ChatMediaAttachment>,
    voiceAttachment: ChatVoiceAttachment?,
    status: MessageStatus,
    imageLoader: ChatImageLoader,
    voiceLoader: ChatVoiceLoader,
    onMediaTapped: (ChatImageAttachment) -> Unit,
    onVideoTapped: (ChatVideoAttachment) -> Unit,
    onAlbumItemTapped: (Int) -> Unit,
    onFailedMediaTap: () -> Unit,
    reply: ChatReplyQuote?,
    replyAccent: Color?,
    isOutgoing: Boolean,
    isSearchHighlighted: Boolean,
    onQuoteTap: () -> Unit,
    onReport: () -> Unit,
) {
    // An outgoing message that failed to go out offers its menu (retry, delete) from its media.
    val failedOut = isOutgoing && status == MessageStatus.FAILED
    Surface(
        color = fill,
        shape = MaterialTheme.shapes.medium,
        border = if (isSearchHighlighted) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onReport).testTag("thread.message"),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            reply?.let {
                Row(Modifier.clickable(onClick = onQuoteTap).testTag("thread.quote")) {
                    Box(Modifier.width(3.dp).height(32.dp).background(replyAccent ?: MaterialTheme.colorScheme.primary))
                    Column(Modifier.padding(start = 6.dp)) {
                        Text(it.author, color = replyAccent ?: Color.Unspecified, style = MaterialTheme.typography.labelSmall)
                        Text(it.text, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
            }
            media.singleOrNull()?.let { single ->
                MediaTile(single, imageLoader, 220, failedOut, onFailedMediaTap) {
                    when (single) {
                        is ChatImageAttachment -> onMediaTapped(single)
                        is ChatVideoAttachment -> onVideoTapped(single)
                    }
                }
            }
            if (media.size > 1) {
                // An album: two tiles a row.
                media.chunked(2).forEachIndexed { row, pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        pair.forEachIndexed { column, item ->
                            MediaTile(item, imageLoader, 108, failedOut, onFailedMediaTap) { onAlbumItemTapped(row * 2 + column) }
                        }
                    }
                }
            }
            voiceAttachment?.let { VoiceNote(it, voiceLoader, messageId) }
            if (text.isNotEmpty()) Text(text, color = textColor)
        }
    }
    onRetry?.let {
        TextButton(onClick = it, Modifier.testTag("thread.retry")) { Text(stringResource(R.string.retry)) }
    }
}

/** The status glyph of an outgoing message, announced by its label. */
@Composable
fun StatusIndicator(visual: StatusVisual, messageId: UUID) {
    val tint = when (visual.tint) {
        ChatStatusTint.Muted -> MaterialTheme.colorScheme.onSurfaceVariant
        ChatStatusTint.Error -> MaterialTheme.colorScheme.error
        ChatStatusTint.Accent -> MaterialTheme.colorScheme.primary
    }
    Icon(visual.icon, stringResource(visual.contentDescriptionRes), Modifier.size(16.dp).testTag("thread.status.$messageId"), tint = tint)
}

/**
 * A photo, or a video's poster under a play mark, fetched and opened as it shows. One that can't
 * be fetched (refused server, missing blob) shows as failed: a tap tries again, or, on an outgoing
 * message that failed to go out, opens its menu.
 */
@Composable
fun MediaTile(
    attachment: ChatMediaAttachment,
    loader: ChatImageLoader,
    sizeDp: Int,
    failedOut: Boolean,
    onFailedTap: () -> Unit,
    onTap: () -> Unit,
) {
    var attempt by remember { mutableIntStateOf(0) }
    val image = when (attachment) {
        is ChatImageAttachment -> attachment
        is ChatVideoAttachment -> attachment.poster
    }
    val loaded by produceState<Result<Bitmap?>?>(null, attachment, attempt) {
        value = null
        value = if (image == null) Result.success(null) else loader.bitmap(image)?.let { Result.success(it) } ?: Result.failure(NoSuchElementException())
    }
    val modifier = Modifier.size(sizeDp.dp).background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.small)
    val isVideo = attachment is ChatVideoAttachment
    when {
        loaded == null -> Box(modifier, Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) }
        loaded!!.isFailure || failedOut -> Box(
            modifier.clickable { if (failedOut) onFailedTap() else attempt++ }.testTag("thread.media.failed"),
            Alignment.Center,
        ) { Icon(Icons.Filled.BrokenImage, stringResource(R.string.attachment_failed_cd), tint = MaterialTheme.colorScheme.error) }
        else -> Box(modifier.clickable(onClick = onTap).testTag("thread.media"), Alignment.Center) {
            loaded!!.getOrNull()?.let {
                Image(
                    it.asImageBitmap(),
                    if (isVideo) null else stringResource(R.string.attachment_photo_cd),
                    Modifier.size(sizeDp.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            if (isVideo) Icon(Icons.Filled.PlayCircle, stringResource(R.string.attachment_video_cd), Modifier.size(40.dp))
        }
    }
}

/** A voice note: play and pause, how far it has played, and its length. */
@Composable
fun VoiceNote(attachment: ChatVoiceAttachment, loader: ChatVoiceLoader, messageId: UUID) {
    val loading = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()
    DisposableEffect(attachment) { VoicePlayerDisposer(this, player) }
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            player.value?.let { if (it.duration > 0) progress.floatValue = it.currentPosition.toFloat() / it.duration }
            delay(200)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.width(220.dp)) {
        IconButton(
            onClick = {
                val current = player.value
                when {
                    isPlaying.value -> { current?.pause(); isPlaying.value = false }
                    current != null -> { current.start(); isPlaying.value = true }
                    !loading.value -> {
                        loading.value = true
                        scope.launch { runCatching { startVoicePlayback(loader, attachment, loading, isPlaying, progress, player) }.onFailure { loading.value = false } }
                    }
                }
            },
            modifier = Modifier.testTag("thread.voice.$messageId"),
        ) {
            if (loading.value) {
                CircularProgressIndicator(Modifier.size(20.dp))
            } else if (isPlaying.value) {
                Icon(Icons.Filled.Pause, stringResource(R.string.chat_voice_pause_cd))
            } else {
                Icon(Icons.Filled.PlayArrow, stringResource(R.string.chat_voice_play_cd))
            }
        }
        LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.weight(1f))
        val seconds = attachment.durationSeconds.toInt()
        Text("%d:%02d".format(seconds / 60, seconds % 60), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelSmall)
    }
}
