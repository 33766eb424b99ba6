package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import app.brarolor.android.design.SettingsTileBox
import app.brarolor.android.settings.SettingsActionRow

/**
 * One seat row of the Services Hub: its tile, title and subtitle; a tap opens the seat.
 * [openStatusOnTap] marks a seat whose page shows its status rather than a list to pick from.
 */
@Composable
internal fun HubRow(
    icon: ImageVector,
    tint: Color,
    titleRes: Int,
    subtitleRes: Int,
    testTag: String,
    onClick: () -> Unit,
    @Suppress("UNUSED_PARAMETER") openStatusOnTap: Boolean = false,
) {
    SettingsActionRow(
        icon = { SettingsTileBox(icon, tint) },
        title = stringResource(titleRes),
        subtitle = stringResource(subtitleRes),
        onClick = onClick,
        tag = testTag,
    )
}
