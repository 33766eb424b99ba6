/*
 * Lays out the Services Hub: a top bar with the title and a done action, then a scrolling column
 * with an intro, the needed seats, the optional group integrity row, a recommended-set button and
 * two footnotes. Seat rows report taps through onOpenSeat. The button calls onUseRecommended and
 * the done action calls onDone.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.onboarding.R

/** The Services Hub: the seats needed and the optional one, each opening its page, and the recommended set. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HubScreen(onOpenSeat: (String) -> Unit, onUseRecommended: () -> Unit, onDone: () -> Unit) {
    // The scaffold's inner padding is applied to the column, so the content starts below the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.onboarding_services_title)) },
                actions = { with(HubDoneAction(onDone)) { Content() } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.onboarding_hub_intro), Modifier.padding(16.dp))
            SettingsSectionLabel(stringResource(R.string.onboarding_hub_section_needed))
            // The needed section and the optional row get the same onOpenSeat callback, so every
            // seat opens through one path.
            HubRowsSection(onOpenSeat).Content()
            SettingsSectionLabel(stringResource(R.string.onboarding_hub_section_optional))
            GroupIntegrityRow(onOpenSeat).Content()
            // The test tag lets UI tests find the recommended button.
            Button(onClick = onUseRecommended, modifier = Modifier.padding(16.dp).testTag("onboarding.services.hub.recommended")) {
                Text(stringResource(R.string.onboarding_hub_use_recommended))
            }
            // Two footnotes follow the button: one about the recommended set, then a general one.
            Text(stringResource(R.string.onboarding_hub_use_recommended_footnote), Modifier.padding(horizontal = 16.dp))
            Text(stringResource(R.string.onboarding_hub_footnote), Modifier.padding(16.dp))
        }
    }
}
