package app.brarolor.android.chats

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press-and-hold voice recording gesture. Press → (permission check / request) → start
 * recording; hold (drift left of `cancelThresholdPx` marks "cancel") → release → send, or
 * drop the file if cancelled or accidental (< 0.5 s).
 */
@Suppress("LoopWithTooManyJumpStatements")
internal suspend fun AwaitPointerEventScope.voiceMicGesture(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: ChatVoiceRecorder,
    cancelThresholdPx: Float,
    onRecordingChange: (Boolean, Long, Boolean) -> Unit,
    hasPermission: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    willCancel: MutableState<Boolean>,
    latestOnSendState: State<((ChatVoiceRecorder.Recording) -> Unit)?>,
) {
    val down = awaitFirstDown() // press
    // Press & hold starts straight away once permission is granted; the first ever
    // press (permission not yet granted) only ASKS and returns — the user re-holds to
    // record, so the OS permission sheet never swallows a gesture's start.
    val granted = hasPermission.value
    if (!granted) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        // Wait out the rest of the press.
        while (awaitPointerEvent().changes.any { it.pressed }) Unit
        return
    }
    // A failed start ends the gesture with no recording state set.
    if (!recorder.start()) return
    recording.value = true
    willCancel.value = false
    onRecordingChange(true, SystemClock.elapsedRealtime(), false)
    // Track the drag until release.
    while (true) {
        val move = awaitPointerEvent()
        // A pointer missing from the event ends tracking as if released.
        val change = move.changes.firstOrNull { it.id == down.id } ?: break
        // Re-evaluated on every event, so dragging back right clears the cancel mark; e.g.
        // threshold 100 px, down at x 300: x 190 cancels, x 250 does not.
        willCancel.value = change.position.x - down.position.x < -cancelThresholdPx
        if (!change.pressed) break
    }
    recording.value = false
    onRecordingChange(false, 0L, false)
    val cancelled = willCancel.value
    when {
        cancelled -> recorder.cancel()
        else -> {
            val result = recorder.stop()
            when {
                result == null -> recorder.cancel()
                // Under half a second counts as accidental: the file is deleted, and runCatching
                // keeps a failed delete from throwing.
                result.durationSeconds < 0.5 -> runCatching { result.file.delete() }
                else -> latestOnSendState.value?.invoke(result)
            }
        }
    }
}
