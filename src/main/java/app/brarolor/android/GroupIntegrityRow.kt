/*
 * Emits a single HubRow for group integrity that passes the route hub/groupIntegrity to onOpenSeat
 * when tapped.
 */
package app.brarolor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.brarolor.android.design.SettingsTile
import app.brarolor.android.onboarding.R

/**
 * Group Integrity seat row.
 */
internal class GroupIntegrityRow(
    private val onOpenSeat: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // Like the directory row, it sets openStatusOnTap to true. It remembers its click lambda
        // with onOpenSeat as the key, so recompositions reuse the lambda.
        HubRow(
            icon = Icons.Filled.Verified,
            tint = SettingsTile.green,
            titleRes = R.string.onboarding_hub_row_group_title,
            subtitleRes = R.string.onboarding_hub_row_group_subtitle,
            testTag = "onboarding.services.hub.groupIntegrity",
            onClick = remember(onOpenSeat) { { onOpenSeat("hub/groupIntegrity") } },
            openStatusOnTap = true,
        )
    }
}
