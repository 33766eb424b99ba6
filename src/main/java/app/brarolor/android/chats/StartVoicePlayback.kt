/*
 * Resolves a voice attachment to a local file through the loader, prepares a MediaPlayer for it
 * and starts playback, writing loading, playing, progress and player into the caller's Compose
 * state. Loading is cleared before the null check, so a missing file just ends loading without
 * playing.
 */
package app.brarolor.android.chats

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun startVoicePlayback(
    loader: ChatVoiceLoader,
    attachment: ChatVoiceAttachment,
    loading: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    progress: MutableFloatState,
    player: MutableState<MediaPlayer?>,
) {
    val file = loader.file(attachment)
    loading.value = false
    if (file != null) {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(file.absolutePath)
            mp.prepare()
        } catch (e: Throwable) {
            // Not yet stored for the disposer, so released here.
            mp.release()
            throw e
        }
        // Rewind to the start once playback finishes.
        mp.setOnCompletionListener {
            isPlaying.value = false
            progress.floatValue = 0f
            mp.seekTo(0)
        }
        // Stored before start, so whoever holds this state can release the player later.
        player.value = mp
        mp.start()
        isPlaying.value = true
    }
}
