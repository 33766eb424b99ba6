package app.brarolor.android.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The design tokens: text shades from strongest ([text]) to faintest ([text3]), the colour drawn on
 * an accent fill ([onAccent]), and the status colours ([green] for good, [amber] for caution).
 * Read them through [LocalOnymTokens].
 */
@Immutable
class OnymTokens(
    val text: Color,
    val text2: Color,
    val text3: Color,
    val onAccent: Color,
    val green: Color,
    val amber: Color,
) {
    companion object {
        /** For light backgrounds. */
        val light = OnymTokens(
            text = Color(0xFF111418),
            text2 = Color(0xFF4A5058),
            text3 = Color(0xFF8A9098),
            onAccent = Color.White,
            green = Color(0xFF1E8E3E),
            amber = Color(0xFFB26A00),
        )

        /** For dark backgrounds. */
        val dark = OnymTokens(
            text = Color(0xFFF2F4F7),
            text2 = Color(0xFFB4BAC2),
            text3 = Color(0xFF7A8088),
            onAccent = Color.White,
            green = Color(0xFF5BD17A),
            amber = Color(0xFFFFB74D),
        )
    }
}
