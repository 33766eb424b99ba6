package app.brarolor.android.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/** Resting rotation of [OnymMark], in degrees; spinning turns one full circle from here. */
private const val GAP_ORIENTATION_DEG = -52.8f

/** The current design tokens, e.g. `LocalOnymTokens.current.text`. */
val LocalOnymTokens: ProvidableCompositionLocal<OnymTokens> = staticCompositionLocalOf { OnymTokens.dark }

/**
 * The design-system root. Provides the dark or light tokens and the matching
 * Material colour scheme, following [darkTheme].
 */
@Composable
fun OnymTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // A static local recomposes the whole content when the theme flips.
    CompositionLocalProvider(LocalOnymTokens provides if (darkTheme) OnymTokens.dark else OnymTokens.light) {
        MaterialTheme(
            colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
            content = content,
        )
    }
}

/**
 * The brand mark: two even, opposed arcs drawn on a [Canvas]. While [spinning]
 * it rotates slowly and endlessly.
 */
@Composable
fun OnymMark(
    size: Dp,
    color: Color = LocalOnymTokens.current.text,
    strokeRatio: Float = 0.16f,
    spinning: Boolean = false,
    fillOpacity: Float = 0.92f,
) {
    val rotation = remember { Animatable(GAP_ORIENTATION_DEG) }
    // When spinning turns false, the effect is cancelled and the mark stops at the angle it
    // reached. It does not return to rest.
    LaunchedEffect(spinning) {
        if (spinning) {
            // Starting from the angle it stands at, each 4.2 s loop turns exactly 360°, so the restart
            // lands on the same visible angle.
            rotation.animateTo(
                targetValue = rotation.value + 360f,
                animationSpec = infiniteRepeatable(tween(durationMillis = 4200, easing = LinearEasing), RepeatMode.Restart),
            )
        }
    }
    Canvas(
        Modifier
            .size(size)
            .rotate(rotation.value),
    ) {
        val px = this.size.minDimension
        val stroke = px * strokeRatio
        // Each arc sweeps 165.6° (92% of a half turn), so the two arcs leave two gaps of 14.4°
        // each, opposite one another.
        val sweep = 180f * 0.92f
        // The arc is inset by half the stroke so the stroke stays inside the canvas. For example,
        // px 100 with ratio 0.16 gives stroke 16, top-left (8, 8) and an 84×84 arc.
        val tl = Offset(stroke / 2f, stroke / 2f)
        val arcSize = Size(px - stroke, px - stroke)
        // Butt caps end exactly at the sweep, so the gaps keep their full 14.4°. Round caps would
        // extend each end by half the stroke and narrow them.
        val caps = Stroke(width = stroke, cap = StrokeCap.Butt)
        drawArc(color.copy(alpha = fillOpacity), startAngle = 0f, sweepAngle = sweep, useCenter = false, topLeft = tl, size = arcSize, style = caps)
        drawArc(color.copy(alpha = fillOpacity), startAngle = 180f, sweepAngle = sweep, useCenter = false, topLeft = tl, size = arcSize, style = caps)
    }
}

/** The group avatar is the brand mark: in the accent colour when [brand], otherwise in the text colour. */
@Composable
fun OnymGroupAvatar(
    size: Dp,
    accent: Color = OnymAccent.Blue.color(),
    spinning: Boolean = false,
    brand: Boolean = false,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        OnymMark(
            size = size,
            spinning = spinning,
            color = if (brand) accent else LocalOnymTokens.current.text,
            fillOpacity = if (brand) 1f else 0.92f,
        )
    }
}
