/*
 * Releases the ExoPlayer when the owning DisposableEffect leaves composition.
 */
package app.brarolor.android.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class FullScreenVideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() { exoPlayer.release() }
}
