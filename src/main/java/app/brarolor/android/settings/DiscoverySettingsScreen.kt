/*
 * Lists the followed discovery providers from the view model's state; a tap on a row opens a
 * confirmation dialog instead of removing it at once. A last row hands off to onAddEntry. The
 * provider awaiting confirmation is kept in plain remember state, so it is lost on recreation and
 * the dialog closes. Confirming calls remove with that provider's id and clears the state, while
 * dismissing only clears it.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.discovery.DiscoverySource
import app.brarolor.android.strings.R

/** The directory providers followed, each removable after a confirmation, and the row to add one. */
@Composable
fun DiscoverySettingsScreen(
    viewModel: DiscoverySettingsViewModel,
    onBack: () -> Unit,
    onAddEntry: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Non-null means the dialog is open for that source; this is remember, not rememberSaveable.
    var removing by remember { mutableStateOf<DiscoverySource?>(null) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.discovery_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionLabel(stringResource(R.string.discovery_section_providers))
            // Even when empty, the add section and footnote below still show.
            if (state.sources.isEmpty()) Text(stringResource(R.string.discovery_empty), Modifier.padding(16.dp))
            // The trailing text reuses the confirm-button string as the row's visible action. A
            // tap anywhere on the row opens the dialog.
            state.sources.forEach { source ->
                SettingsActionRow(
                    icon = {},
                    title = source.label,
                    subtitle = source.providerId,
                    trailingText = stringResource(R.string.discovery_remove_confirm),
                    onClick = { removing = source },
                    tag = "discovery.provider",
                )
            }
            // This row only navigates; the adding itself happens on the screen onAddEntry opens.
            SettingsSectionLabel(stringResource(R.string.discovery_section_add))
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.discovery_add_row_title),
                subtitle = stringResource(R.string.discovery_add_row_subtitle),
                onClick = onAddEntry,
                tag = "discovery.add",
            )
            Text(stringResource(R.string.discovery_providers_footnote), Modifier.padding(16.dp))
        }
    }
    // Placed outside the Scaffold so the dialog overlays the whole screen. There is no dismiss
    // button, so the user cancels by tapping outside or pressing back. The list shrinks only when
    // the repository emits the change.
    removing?.let { source ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(stringResource(R.string.discovery_remove_title)) },
            text = { Text(stringResource(R.string.discovery_remove_message, source.label)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.remove(source.providerId)
                        removing = null
                    },
                    modifier = Modifier.testTag("discovery.remove.confirm"),
                ) { Text(stringResource(R.string.discovery_remove_confirm)) }
            },
        )
    }
}
