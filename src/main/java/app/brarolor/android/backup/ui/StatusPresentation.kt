package app.brarolor.android.backup.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Display-ready representation of a status: a short `title`, a
 * supporting `subtitle` line, an icon, and the icon's tint colour.
 */
data class StatusPresentation(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
)
