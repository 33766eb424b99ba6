/*
 * Lays out one settings line as a Surface holding a Row: the icon slot, a text column, then the
 * optional trailing slot. The `standalone` flag alone decides whether the Surface looks like a
 * separate card or a flat list item.
 */
package app.brarolor.android.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A settings row: icon, title, optional subtitle, and whatever [trailing] holds. A [standalone]
 * row sits on its own card rather than in a list.
 */
@Composable
fun SettingsRow(
    icon: @Composable () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    standalone: Boolean = false,
    titleColor: Color = Color.Unspecified,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A standalone row gets a 16dp side inset, medium corners and 1dp tonal elevation, which lifts
    // it as a card. In a list it runs edge to edge, flat, with extra-small corners.
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = if (standalone) 16.dp else 0.dp),
        shape = if (standalone) MaterialTheme.shapes.medium else MaterialTheme.shapes.extraSmall,
        tonalElevation = if (standalone) 1.dp else 0.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            icon()
            // The weight makes the text column take all the width left over, which pushes
            // `trailing` to the end edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, color = titleColor)
                subtitle?.let {
                    // The subtitle uses the second-strongest token shade, so it reads below the
                    // title.
                    Text(it, style = MaterialTheme.typography.bodySmall, color = LocalOnymTokens.current.text2)
                }
            }
            trailing?.invoke()
        }
    }
}
