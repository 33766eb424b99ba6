/*
 * Extension that suspends while animating the receiver offset to zero.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun Animatable<Float, AnimationVector1D>.resetOffset() {
    animateTo(0f)
}
