package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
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
            if (state.snapshot.endpoints.isEmpty()) Text(stringResource(R.string.blossom_empty_configured), Modifier.padding(16.dp))
            state.snapshot.endpoints.forEach { endpoint ->
                SettingsActionRow(
                    icon = {},
                    title = endpoint.name,
                    subtitle = endpoint.url,
                    tag = "blossom.server",
                    trailing = {
                        IconButton(onClick = { viewModel.remove(endpoint.url) }, modifier = Modifier.testTag("blossom.remove")) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.relayer_row_delete))
                        }
                    },
                )
            }
            SettingsSectionLabel(stringResource(R.string.relayer_section_add_custom))
            OutlinedTextField(
                value = state.customDraft,
                onValueChange = viewModel::onDraftChange,
                isError = state.customDraftError != null,
                supportingText = state.customDraftError?.let { { Text(it) } },
                placeholder = { Text("https://") },
                modifier = Modifier.padding(horizontal = 16.dp).testTag("blossom.draft"),
            )
            Button(onClick = viewModel::addCustom, modifier = Modifier.padding(16.dp).testTag("blossom.add")) {
                Text(stringResource(R.string.relayer_custom_add))
            }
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
