/*
 * Forwards to SettingsActionRow without onClick, so the row gets no clickable modifier and keeps
 * the default tone; only a trailing control reacts to touch.
 */
package app.brarolor.android.settings

import androidx.compose.runtime.Composable

/** A settings row that only tells: no tap. */
@Composable
internal fun SettingsInfoRow(
    icon: @Composable () -> Unit,
    title: String,
    tag: String? = null,
    subtitle: String? = null,
    trailingText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    SettingsActionRow(
        icon = icon,
        title = title,
        tag = tag,
        subtitle = subtitle,
        trailingText = trailingText,
        trailing = trailing,
    )
}
