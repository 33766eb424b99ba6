package app.brarolor.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Stand-in for the microphone, which Robolectric doesn't have: a recording holds the bytes of
 * [fed] (a clip of one's own), written where the app's recorder asked when it stops.
 */
@Implements(MediaRecorder::class)
class FedMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        fed?.let { File(outputPath).writeBytes(it.readBytes()) }
    }

    companion object {
        var fed: File? = null
    }
}

/** Stand-in for the speaker: every clip the app's MediaPlayer opens plays for [millis]. */
fun speakerPlaysEveryClip(millis: Int = 3_000) = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(millis, 0) }

/**
 * Stand-in for the system's photo and video picker, which Robolectric doesn't have: hands back
 * [files] as picked to the picker [activity] opened last. A video (.mp4) also gets what the
 * device's codec would read from it: a size, a length and a first frame.
 */
fun answerMediaPicker(activity: Activity, files: List<File>) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker open")
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
    val uris = files.map { Uri.fromFile(it.absoluteFile) }
    uris.filter { it.toString().endsWith(".mp4") }.forEach { uri ->
        val source = DataSource.toDataSource(activity, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addFrame(activity, uri, 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
    }
    val picked = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
}
