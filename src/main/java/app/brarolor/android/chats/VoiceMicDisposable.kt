package app.brarolor.android.chats

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the recorder when the effect is disposed. */
internal class VoiceMicDisposable(private val recorder: ChatVoiceRecorder) : DisposableEffectResult {
    /**
     * Leaving composition mid-hold cancels the recording instead of sending it.
     */
    override fun dispose() {
        recorder.cancel()
    }
}
