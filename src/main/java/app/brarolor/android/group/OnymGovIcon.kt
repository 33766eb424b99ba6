/*
 * Draws a round governance badge: a box clipped to a circle and filled with the ink color at 14%
 * alpha, holding a Canvas that picks one of three private painters by governance type. Each
 * painter takes the canvas's smaller side m and multiplies every coordinate from a 44-unit design
 * grid by m/44, so the mark scales with the size parameter. Dimming replaces both the accent ink
 * and the contrast color with the tertiary text token.
 */
package app.brarolor.android.group

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.LocalOnymTokens
import kotlin.math.cos
import kotlin.math.sin

/**
 * Circular SEP mark in the type's accent, drawn geometrically.
 * When dimmed, the mark uses the tertiary text color instead.
 */
@Composable
fun OnymGovIcon(
    type: OnymUIGovernance,
    accent: Color,
    size: Dp = 44.dp,
    dimmed: Boolean = false,
) {
    val tokens = LocalOnymTokens.current
    val ink = if (dimmed) tokens.text3 else accent
    // When dimmed, knot equals ink, so the tyranny pip, which lies inside the crown, can no longer
    // be seen.
    val knot = if (dimmed) tokens.text3 else tokens.onAccent
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(ink.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            // At the default 44.dp on a 2x-density screen m is 88 px, so grid point 13 maps to 26
            // px.
            val m = this.size.minDimension
            when (type) {
                OnymUIGovernance.Tyranny -> drawTyrannyMark(m, ink, knot)
                OnymUIGovernance.OneOnOne -> drawDialogMark(m, ink)
                OnymUIGovernance.Anarchy -> drawAnarchyMark(m, ink)
            }
        }
    }
}

/** Crown over a bar with a pip (tyranny). Coordinates are on a 44-unit grid. */
private fun DrawScope.drawTyrannyMark(m: Float, ink: Color, knot: Color) {
    val crown = Path().apply {
        // The crown's base runs from x 13 to 31 at y 24, with peaks at x 15, 22 and 29; the middle
        // peak is the tallest, at y 15.
        moveTo(13f * m / 44f, 24f * m / 44f)
        lineTo(15f * m / 44f, 17f * m / 44f)
        lineTo(19f * m / 44f, 21f * m / 44f)
        lineTo(22f * m / 44f, 15f * m / 44f)
        lineTo(25f * m / 44f, 21f * m / 44f)
        lineTo(29f * m / 44f, 17f * m / 44f)
        lineTo(31f * m / 44f, 24f * m / 44f)
        close()
    }
    drawPath(crown, color = ink)
    // The bar starts one unit below the crown's base and is 18 units wide, matching the crown's
    // 13–31 span.
    drawRoundRect(
        color = ink,
        topLeft = Offset(13f * m / 44f, 25f * m / 44f),
        size = Size(18f * m / 44f, 3f * m / 44f),
        cornerRadius = CornerRadius(0.8f * m / 44f),
    )
    // The center (22, 20) falls inside the crown's middle spike, so the pip only shows because
    // knot differs from ink.
    drawCircle(knot, radius = 1.2f * m / 44f, center = Offset(22f * m / 44f, 20f * m / 44f))
}

/** Two speech tails (1:1 conversation). */
private fun DrawScope.drawDialogMark(m: Float, ink: Color) {
    val left = Path().apply {
        // The bubble is the rectangle 9–22 by 17–23, with a tail that drops to y 26 at x 13.
        moveTo(9f * m / 44f, 17f * m / 44f)
        lineTo(22f * m / 44f, 17f * m / 44f)
        lineTo(22f * m / 44f, 23f * m / 44f)
        lineTo(13f * m / 44f, 23f * m / 44f)
        lineTo(13f * m / 44f, 26f * m / 44f)
        lineTo(9f * m / 44f, 23f * m / 44f)
        close()
    }
    drawPath(left, color = ink)
    val right = Path().apply {
        // This bubble starts on the left bubble's right edge, x 22, and sits five units lower, so
        // the two only touch.
        moveTo(22f * m / 44f, 22f * m / 44f)
        lineTo(35f * m / 44f, 22f * m / 44f)
        lineTo(35f * m / 44f, 28f * m / 44f)
        lineTo(31f * m / 44f, 28f * m / 44f)
        lineTo(31f * m / 44f, 31f * m / 44f)
        lineTo(27f * m / 44f, 28f * m / 44f)
        lineTo(22f * m / 44f, 28f * m / 44f)
        close()
    }
    // The lower alpha sets the reply bubble apart from the left one.
    drawPath(right, color = ink.copy(alpha = 0.55f))
}

/** Five fully connected nodes on a circle (anarchy). */
private fun DrawScope.drawAnarchyMark(m: Float, ink: Color) {
    val center = Offset(22f * m / 44f, 22f * m / 44f)
    val r = 10f * m / 44f
    val nodes = (0 until 5).map { i ->
        val a = (i.toFloat() / 5f) * (2f * Math.PI.toFloat()) - (Math.PI.toFloat() / 2f)
        Offset(center.x + cos(a) * r, center.y + sin(a) * r)
    }
    // With j starting at i + 1, each of the 10 node pairs gets exactly one line.
    for (i in nodes.indices) for (j in i + 1 until nodes.size) {
        drawLine(
            color = ink.copy(alpha = 0.45f),
            start = nodes[i],
            end = nodes[j],
            strokeWidth = 0.9f * m / 44f,
        )
    }
    // Dots are drawn after the lines, so they cover the line ends.
    nodes.forEach { p -> drawCircle(ink, radius = 2.6f * m / 44f, center = p) }
}
