/*
 * Renders a text button inside a RowScope, such as a top bar's actions slot, and invokes the
 * supplied onDone callback when tapped.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.brarolor.android.onboarding.R

/**
 * "Done" trailing action in the Services Hub top bar.
 */
internal class HubDoneAction(
    private val onDone: () -> Unit,
) {
    @Composable
    fun RowScope.Content() {
        TextButton(
            onClick = onDone,
            modifier = Modifier.testTag("onboarding.services.hub.done"),
        ) {
            Text(stringResource(R.string.onboarding_hub_done))
        }
    }
}
