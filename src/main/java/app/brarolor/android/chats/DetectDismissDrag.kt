/*
 * Turns vertical drags into a dismiss offset: every drag delta is consumed and snapped into
 * offsetY, and on release onDismiss fires past the threshold, otherwise the offset animates back
 * to zero, as it also does on cancel.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectDismissDrag(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (offsetY.value > dismissThresholdPx) {
                onDismiss()
            } else {
                scope.launch { animateOffsetToZero(offsetY) }
            }
        },
        onDragCancel = {
            scope.launch { animateOffsetToZero(offsetY) }
        },
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            scope.launch { snapOffsetByDelta(offsetY, dragAmount) }
        },
    )
}
