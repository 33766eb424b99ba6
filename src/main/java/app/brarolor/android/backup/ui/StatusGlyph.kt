package app.brarolor.android.backup.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A status icon plus its tint colour.
 */
data class StatusGlyph(
    val icon: ImageVector,
    val tint: Color,
)
