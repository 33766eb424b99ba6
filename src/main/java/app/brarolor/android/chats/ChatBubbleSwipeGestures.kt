package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontal-swipe (swipe-to-reply) gesture detection for [ChatBubble]'s
 * follow-finger row translation.
 *
 * Dragging left accumulates an offset clamped to [-maxTravelPx, 0]. Crossing [thresholdPx]
 * arms the reply with one haptic; releasing while armed calls [onSwipeReply]. Release and
 * cancel both animate the row back to rest.
 */
internal suspend fun PointerInputScope.detectChatBubbleSwipe(
    dragAccumulated: MutableFloatState,
    swipeArmed: MutableState<Boolean>,
    scope: CoroutineScope,
    onSwipeReply: () -> Unit,
    dragOffset: Animatable<Float, AnimationVector1D>,
    maxTravelPx: Float,
    thresholdPx: Float,
    haptic: HapticFeedback,
) {
    // onDragEnd reads swipeArmed before clearing it, so the reply decision survives the reset.
    // Offsets are clamped: with maxTravelPx 120, an accumulated -100 plus a drag of -40 gives
    // -120, and any rightward drag from rest stays at 0. Each drag change is consumed, so
    // enclosing gesture handlers do not also act on it.
    detectHorizontalDragGestures(
        onDragStart = {
            dragAccumulated.floatValue = 0f
            swipeArmed.value = false
        },
        onDragEnd = {
            val fire = swipeArmed.value
            swipeArmed.value = false
            dragAccumulated.floatValue = 0f
            scope.launch { dragOffset.animateTo(0f, swipeFireReset()) }
            if (fire) onSwipeReply()
        },
        onDragCancel = {
            swipeArmed.value = false
            dragAccumulated.floatValue = 0f
            scope.launch { dragOffset.animateTo(0f, swipeCancelReset()) }
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            dragAccumulated.floatValue =
                (dragAccumulated.floatValue + dragAmount).coerceIn(-maxTravelPx, 0f)
            scope.launch { dragOffset.snapTo(dragAccumulated.floatValue) }
            val pastThreshold = -dragAccumulated.floatValue >= thresholdPx
            if (pastThreshold && !swipeArmed.value) {
                // One haptic when the threshold is crossed. The reply itself fires on
                // release, not here, so dragging back past the threshold just disarms
                // without a second haptic.
                swipeArmed.value = true
                // With thresholdPx 48, an accumulated -50 arms the reply.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            } else if (!pastThreshold) {
                // Releasing below the threshold never replies. Crossing it again re-arms and gives
                // a fresh haptic.
                swipeArmed.value = false
            }
        },
    )
}
