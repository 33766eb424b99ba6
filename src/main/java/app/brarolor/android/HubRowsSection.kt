/*
 * Emits three HubRow tiles in a fixed order: message delivery, media delivery and directory. Each
 * tile has its own icon, tint, string resources and test tag. Tapping a tile calls onOpenSeat with
 * a fixed route string that starts with hub/. The caller decides how to navigate. HubScreenRoute
 * passes these strings to navController.navigate, so each one must match a registered destination.
 */
package app.brarolor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.brarolor.android.design.SettingsTile
import app.brarolor.android.onboarding.R

/**
 * The Services Hub's navigation rows: Message / Media / Directory.
 * Each row tile navigates to its seat's route.
 */
internal class HubRowsSection(
    private val onOpenSeat: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // Each click lambda is remembered with onOpenSeat as its key. HubRow gets the same lambda
        // instance across recompositions until a different callback is passed in.
        HubRow(
            icon = Icons.Filled.SettingsInputAntenna,
            tint = SettingsTile.purple,
            titleRes = R.string.onboarding_hub_row_message_title,
            subtitleRes = R.string.onboarding_hub_row_message_subtitle,
            testTag = "onboarding.services.hub.messageDelivery",
            onClick = remember(onOpenSeat) { { onOpenSeat("hub/messageDelivery") } },
        )
        HubRow(
            icon = Icons.Filled.PhotoLibrary,
            tint = SettingsTile.red,
            titleRes = R.string.onboarding_hub_row_media_title,
            subtitleRes = R.string.onboarding_hub_row_media_subtitle,
            testTag = "onboarding.services.hub.mediaDelivery",
            onClick = remember(onOpenSeat) { { onOpenSeat("hub/mediaDelivery") } },
        )
        // Only this row of the three sets openStatusOnTap to true.
        HubRow(
            icon = Icons.Filled.Search,
            tint = SettingsTile.blue,
            titleRes = R.string.onboarding_hub_row_directory_title,
            subtitleRes = R.string.onboarding_hub_row_directory_subtitle,
            testTag = "onboarding.services.hub.directory",
            onClick = remember(onOpenSeat) { { onOpenSeat("hub/directory") } },
            openStatusOnTap = true,
        )
    }
}
