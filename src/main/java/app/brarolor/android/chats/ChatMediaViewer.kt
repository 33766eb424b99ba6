/*
 * Shows one attachment or an album full screen on black, and only one of them: gallery wins over
 * image, image over video. Each page loads through produceState keyed on the attachment and a
 * retry counter, with one value standing for three states. The value is null while loading and
 * false on failure, where tapping the broken-image button bumps the counter and reloads; otherwise
 * it holds the bitmap or cache file. The whole box is shifted by an animated vertical offset that
 * detectDismissDrag receives with a 120 dp threshold and the dismiss callback.
 */
package app.brarolor.android.chats

import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.brarolor.android.strings.R
import kotlin.math.roundToInt

/**
 * Full screen over the thread: a photo, a video playing from [ChatVideoLoader]'s cache, or an
 * album's pages; dragged down or closed (or back) to dismiss.
 */
@Composable
fun ChatMediaViewer(
    image: ChatImageAttachment?,
    video: ChatVideoAttachment?,
    gallery: AlbumGalleryContext?,
    imageLoader: ChatImageLoader,
    videoLoader: ChatVideoLoader,
    onDismiss: () -> Unit,
) {
    // With nothing to show it emits nothing, not even the back handler, so back goes to whatever
    // lies underneath.
    if (image == null && video == null && gallery == null) return
    BackHandler(onBack = onDismiss)
    // Pixel offset that the box is shifted by; the drag handler is given it to move.
    val offsetY = remember { Animatable(0f) }
    // Tied to this composable, so animations the drag handler launches are cancelled when the
    // viewer leaves.
    val scope = rememberCoroutineScope()
    // 120 dp at the current density, e.g. 360 px at density 3.
    val thresholdPx = with(LocalDensity.current) { 120.dp.toPx() }
    // The lambda form of offset reads offsetY during layout rather than composition. pointerInput
    // keyed on onDismiss restarts the detector when a new callback arrives.
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("viewer")
            .offset { IntOffset(0, offsetY.value.roundToInt()) }
            .pointerInput(onDismiss) { detectDismissDrag(offsetY, thresholdPx, onDismiss, scope) },
        Alignment.Center,
    ) {
        when {
            gallery != null -> {
                val pager = rememberPagerState(initialPage = gallery.index) { gallery.media.size }
                HorizontalPager(pager, Modifier.fillMaxSize().testTag("viewer.gallery")) { page ->
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        // A ChatMediaAttachment subtype added later needs its own branch here.
                        when (val item = gallery.media[page]) {
                            is ChatImageAttachment -> ViewedImage(item, imageLoader)
                            is ChatVideoAttachment -> PlayedVideo(item, videoLoader, gallery = true)
                        }
                    }
                }
            }
            image != null -> ViewedImage(image, imageLoader)
            video != null -> PlayedVideo(video, videoLoader, gallery = false)
        }
        // Placed after the content, so the Box draws it on top of the photo, video or pager.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).testTag("viewer.close")) {
            Icon(Icons.Filled.Close, stringResource(R.string.chat_media_close_cd), tint = Color.White)
        }
    }
}

@Composable
private fun ViewedImage(attachment: ChatImageAttachment, loader: ChatImageLoader) {
    var attempt by remember { mutableIntStateOf(0) }
    // A retry or a new attachment relaunches the load but does not reset the value. The previous
    // result, spinner, failure or old bitmap, stays up until the new load finishes.
    val bitmap by produceState<Any?>(null, attachment, attempt) { value = loader.bitmap(attachment) ?: false }
    when (val loaded = bitmap) {
        null -> CircularProgressIndicator()
        // Incrementing attempt changes a produceState key, which starts loader.bitmap again.
        false -> FailedMedia { attempt++ }
        else -> Image((loaded as android.graphics.Bitmap).asImageBitmap(), stringResource(R.string.attachment_photo_cd), Modifier.fillMaxSize())
    }
}

/** Plays the clip from the cache file the loader gives; the player is released when it leaves. */
@Composable
private fun PlayedVideo(attachment: ChatVideoAttachment, loader: ChatVideoLoader, gallery: Boolean) {
    var attempt by remember { mutableIntStateOf(0) }
    // Same three states as for photos: null while loading, false when loader.file gave null,
    // otherwise the cached File.
    val file by produceState<Any?>(null, attachment, attempt) { value = loader.file(attachment) ?: false }
    when (val loaded = file) {
        null -> CircularProgressIndicator()
        false -> FailedMedia { attempt++ }
        else -> {
            val context = LocalContext.current
            // Remembered on the file, so recomposition keeps one player, and a different file
            // builds a new one.
            val player = remember(loaded) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(Uri.fromFile(loaded as java.io.File)))
                    prepare()
                    playWhenReady = true
                }
            }
            // Keyed on the player, so a replaced player gets its own disposable; which one is used
            // depends on whether the clip is an album page.
            DisposableEffect(player) { if (gallery) GalleryVideoPageDisposable(player) else FullScreenVideoPlayerDisposable(player) }
            // Read here because stringResource is composable and can't be called inside the
            // semantics lambda.
            val description = stringResource(R.string.chat_video_playing_cd)
            // factory runs once per view and attaches the new SurfaceView to the player as its
            // video output.
            AndroidView(
                factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                modifier = Modifier.fillMaxSize().testTag("viewer.video").semantics { contentDescription = description },
            )
        }
    }
}

@Composable
private fun FailedMedia(onRetry: () -> Unit) {
    // Serves photos and videos alike; the caller's onRetry bumps its attempt counter.
    IconButton(onClick = onRetry, modifier = Modifier.testTag("viewer.failed")) {
        Icon(Icons.Filled.BrokenImage, stringResource(R.string.attachment_failed_cd), tint = Color.White)
    }
}
