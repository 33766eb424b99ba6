package app.brarolor.android.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.brarolor.android.strings.R

// Push notifications: the switch, a way to the system settings while the channel is silenced, and
// while push is on but not yet registered how that stands. SettingsScreenContent picks which show.

@Composable
internal fun PushToggleItem(onTogglePush: (Boolean) -> Unit, pushEnabled: Boolean) = SettingsInfoRow(
    icon = {},
    title = stringResource(R.string.settings_push_title),
    subtitle = stringResource(R.string.settings_push_subtitle),
    trailing = {
        Switch(checked = pushEnabled, onCheckedChange = onTogglePush, modifier = Modifier.testTag("settings.push"))
    },
)

@Composable
internal fun PushBlockedItem(onOpenNotificationChannelSettings: () -> Unit) = SettingsActionRow(
    icon = {},
    title = stringResource(R.string.settings_push_channel_blocked),
    onClick = onOpenNotificationChannelSettings,
    tag = "settings.push_channel_blocked",
)

@Composable
internal fun PushRetryItem(pushActivationFailed: Boolean, pushActivationWillRetry: Boolean) {
    val status = when {
        !pushActivationFailed -> R.string.settings_push_activating
        pushActivationWillRetry -> R.string.settings_push_failed_retrying
        else -> R.string.settings_push_failed_check
    }
    SettingsInfoRow(icon = {}, title = stringResource(status))
}
