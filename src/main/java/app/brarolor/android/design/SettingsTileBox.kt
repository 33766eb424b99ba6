/*
 * Draws the coloured square tile that holds a settings row's icon.
 */
package app.brarolor.android.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A row's icon on a rounded tile of [tint], drawn in [LocalOnymTokens]' on-accent colour. */
@Composable
fun SettingsTileBox(symbol: ImageVector, tint: Color) {
    // The tile is 32dp with 8dp rounded corners, and the 6dp padding leaves 20dp for the icon.
    Box(
        Modifier.size(32.dp).background(tint, RoundedCornerShape(8.dp)).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null content description marks the icon as decorative, so screen readers skip it and
        // rely on the row's title.
        Icon(symbol, contentDescription = null, tint = LocalOnymTokens.current.onAccent)
    }
}
