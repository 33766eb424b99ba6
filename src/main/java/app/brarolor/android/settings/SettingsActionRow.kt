package app.brarolor.android.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import app.brarolor.android.design.LocalOnymTokens
import app.brarolor.android.design.SettingsRow

/**
 * A settings row that does something when tapped. A null [onClick] leaves the row shown but
 * inert, as for a row whose [trailing] switch does the work. [trailingText] (tagged [trailingTag]) or [trailing] sits at the end.
 */
@Composable
internal fun SettingsActionRow(
    icon: @Composable () -> Unit,
    title: String,
    onClick: (() -> Unit)? = null,
    tag: String? = null,
    subtitle: String? = null,
    trailingText: String? = null,
    trailingTag: String? = null,
    tone: SettingsRowTone = SettingsRowTone.Default,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    SettingsRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        titleColor = when (tone) {
            SettingsRowTone.Default -> Color.Unspecified
            SettingsRowTone.Destructive -> MaterialTheme.colorScheme.error
        },
        modifier = modifier.let { m -> tag?.let { m.testTag(it) } ?: m }
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        trailing = trailing ?: trailingText?.let { text ->
            {
                Text(
                    text,
                    color = LocalOnymTokens.current.text2,
                    modifier = trailingTag?.let { Modifier.testTag(it) } ?: Modifier,
                )
            }
        },
    )
}
