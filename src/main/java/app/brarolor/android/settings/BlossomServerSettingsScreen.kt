/*
 * Shows the configured media servers through the shared endpoint list section, then a row that
 * hands off to onRunServer, then a footnote, all in one scrolling column. Each endpoint becomes a
 * name and URL pair. The draft text and its error come from the view model's state, so the add
 * field mirrors what the view model holds.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/** The media servers: the list with remove, a custom server to add, and running one's own. */
@Composable
fun BlossomServerSettingsScreen(
    viewModel: BlossomServerSettingsViewModel,
    onBack: () -> Unit,
    onRunServer: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { BackTopBar(stringResource(R.string.blossom_relays_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // Here the scheme only sets the field's placeholder. The view model receives its own
            // scheme separately, so the two must be changed together.
            EndpointListSection(
                viewModel = viewModel,
                tag = "blossom",
                endpoints = state.snapshot.endpoints.map { it.name to it.url },
                empty = stringResource(R.string.blossom_empty_configured),
                draft = state.customDraft,
                draftError = state.customDraftError,
                scheme = "https",
            )
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.blossom_run_your_own_title),
                subtitle = stringResource(R.string.blossom_run_your_own_subtitle),
                onClick = onRunServer,
                tag = "blossom.run_your_own",
            )
            Text(stringResource(R.string.blossom_relays_footnote), Modifier.padding(16.dp))
        }
    }
}
