package app.brarolor.android.chats

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon, tint and label for one message status; the label is what screen readers announce.
 */
data class StatusVisual(
    /** Status glyph. */
    val icon: ImageVector,
    /** Theme-aware tint. */
    val tint: ChatStatusTint,
    /** Accessibility label, e.g. "Sent", "Delivered". */
    @StringRes val contentDescriptionRes: Int,
)
