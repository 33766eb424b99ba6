/*
 * Suspends while animating an album's vertical offset back to zero.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun resetAlbumOffset(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f)
}
