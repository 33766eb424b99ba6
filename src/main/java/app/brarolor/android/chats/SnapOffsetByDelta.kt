/*
 * Shifts the offset by a drag delta instantly, clamped so it never goes negative.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetByDelta(
    offsetY: Animatable<Float, AnimationVector1D>,
    delta: Float,
) {
    offsetY.snapTo((offsetY.value + delta).coerceAtLeast(0f))
}
