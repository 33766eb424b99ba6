/*
 * Animates the vertical offset back to zero using animateTo's default spring.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateOffsetToZero(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f)
}
