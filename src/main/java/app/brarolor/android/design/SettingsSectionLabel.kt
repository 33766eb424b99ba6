/*
 * Draws the heading for a block of settings rows, taking its colour from the theme tokens.
 */
package app.brarolor.android.design

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The small heading above a group of settings rows. */
@Composable
fun SettingsSectionLabel(text: String) {
    // The text is uppercased here, so callers pass it in normal case. The 24dp top and 8dp bottom
    // padding keep the label closer to the rows below than to those above.
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = LocalOnymTokens.current.text3,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
    )
}
