/*
 * Ends a Compose disposable effect by releasing whatever MediaPlayer the shared state currently
 * holds.
 */
package app.brarolor.android.chats

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Releases the player when the bubble leaves composition. */
internal class VoicePlayerDisposer(
    private val scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null player is skipped; runCatching swallows any exception from release, so dispose
        // does not throw.
        runCatching { playerState.value?.release() }
    }
}
