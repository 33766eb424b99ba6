/*
 * Tracks one pointer in the Initial pass, ahead of child handlers, and starts dragging only once
 * it moves more than slop below its down position. While dragging, each vertical move is consumed
 * and added to offsetY; when that pointer lifts or disappears, the gesture dismisses past
 * thresholdPx or springs back.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun AwaitPointerEventScope.swipeDownGesture(
    slop: Float,
    scope: CoroutineScope,
    offsetY: Animatable<Float, AnimationVector1D>,
    thresholdPx: Float,
    onDismiss: () -> Unit,
) {
    // Follow the pointer that went down first for the whole gesture.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startY = down.position.y
    var dragging = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Other pointers are ignored, and a null change is handled the same as a release.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            if (dragging) {
                if (offsetY.value > thresholdPx) {
                    onDismiss()
                } else {
                    scope.launch {
                        animateOffsetToZero(offsetY)
                    }
                }
            }
            return
        }
        // Upward motion never starts a drag; with startY 100 and slop 8, y must exceed 108.
        if (!dragging && change.position.y - startY > slop) {
            dragging = true
        }
        if (dragging) {
            val delta = change.positionChange().y
            change.consume()
            scope.launch {
                snapOffsetByDelta(offsetY, delta)
            }
        }
    }
}
