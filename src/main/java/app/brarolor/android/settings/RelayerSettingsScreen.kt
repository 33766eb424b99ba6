/*
 * Draws the relayer settings from RelayerSettingsViewModel's state as one scrolling column. The
 * configured list reuses EndpointListSection with a per-row slot for the primary marker, the
 * strategy chips and known relayers write through the view model, and refresh errors from the
 * signed catalog become user text through relayerFetchErrorText. Catalog entries, their consent
 * records and navigation come in as parameters.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.chain.RelayerStrategy
import app.brarolor.android.chain.RelayersFetchError
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.foundation.UntrustedAssetException
import app.brarolor.android.strings.R

/**
 * The relayers: the configured ones (remove, mark primary), how requests pick among them, the known
 * ones from the signed catalog (refresh, add), a custom one to add, the discovery catalog's, and
 * running one's own.
 */
@Composable
fun RelayerSettingsScreen(
    viewModel: RelayerSettingsViewModel,
    onBack: () -> Unit,
    onRunRelayer: () -> Unit,
    catalogEntries: List<AttributedCatalogEntry>,
    consentRecords: List<PinnedConsentRecord?>,
    onCatalogEntry: (AttributedCatalogEntry) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Shorthand for the repository's configuration; the list, the primary marker, the chips and
    // the addable filter all read it.
    val configuration = state.relayers.configuration
    Scaffold(topBar = { BackTopBar(stringResource(R.string.relayer_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionLabel(stringResource(R.string.relayer_section_configured))
            // The trailing lambda runs for each configured row with its URL and draws nothing
            // unless the strategy is PRIMARY.
            EndpointListSection(
                viewModel = viewModel,
                tag = "relayer",
                endpoints = configuration.endpoints.map { it.name to it.url },
                empty = stringResource(R.string.relayer_empty_configured),
                draft = state.customDraft,
                draftError = state.customDraftError,
                scheme = "https",
            ) { url ->
                if (configuration.strategy != RelayerStrategy.PRIMARY) return@EndpointListSection
                // The row whose URL equals primaryUrl gets a label; every other row offers to
                // become primary.
                if (url == configuration.primaryUrl) {
                    Text(stringResource(R.string.relayer_row_primary_label), Modifier.padding(12.dp))
                } else {
                    // markPrimary sets the PRIMARY strategy together with this URL in one
                    // repository call.
                    TextButton(onClick = { viewModel.markPrimary(url) }, modifier = Modifier.testTag("relayer.mark_primary")) {
                        Text(stringResource(R.string.relayer_row_mark_primary))
                    }
                }
            }
            SettingsSectionLabel(stringResource(R.string.relayer_strategy_label))
            Row(Modifier.padding(horizontal = 16.dp)) {
                // One chip per RelayerStrategy entry; PRIMARY gets its own label and any other
                // entry the random label, and the tag uses the lowercased name, as in
                // relayer.strategy.primary.
                RelayerStrategy.entries.forEach { strategy ->
                    FilterChip(
                        selected = configuration.strategy == strategy,
                        onClick = { viewModel.setStrategy(strategy) },
                        label = {
                            Text(stringResource(if (strategy == RelayerStrategy.PRIMARY) R.string.relayer_strategy_primary else R.string.relayer_strategy_random))
                        },
                        modifier = Modifier.padding(end = 8.dp).testTag("relayer.strategy.${strategy.name.lowercase()}"),
                    )
                }
            }
            SettingsSectionLabel(stringResource(R.string.relayer_section_add_known))
            // Shown only while refreshError is set: a 404 status reads as nothing published yet,
            // another status shows its code, a malformed or untrusted document reads as malformed,
            // and any other error reads as offline.
            state.relayers.refreshError?.let { Text(relayerFetchErrorText(it), Modifier.padding(horizontal = 16.dp).testTag("relayer.fetch_error")) }
            // Known relayers whose URL is not configured yet; with known A and B and B already
            // configured, only A is offered.
            val addable = state.relayers.known.filter { known -> configuration.endpoints.none { it.url == known.url } }
            // The all-added note needs a non-empty known list, so an empty catalog shows neither
            // the note nor any rows.
            if (state.relayers.known.isNotEmpty() && addable.isEmpty()) Text(stringResource(R.string.relayer_known_all_added), Modifier.padding(horizontal = 16.dp))
            addable.forEach { known ->
                SettingsActionRow(icon = {}, title = known.name, subtitle = known.url, onClick = { viewModel.addKnown(known) }, tag = "relayer.known")
            }
            // Refresh runs on the view model's write scope; a failure comes back as refreshError
            // rather than through this button.
            OutlinedButton(onClick = viewModel::refresh, modifier = Modifier.padding(16.dp).testTag("relayer.refresh")) {
                Text(stringResource(R.string.relayer_fetch_retry))
            }
            // consentRecords lines up with catalogEntries by index.
            SeatCatalogSection(catalogEntries, consentRecords, onCatalogEntry)
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.relayer_run_your_own_title),
                subtitle = stringResource(R.string.relayer_run_your_own_subtitle),
                onClick = onRunRelayer,
                tag = "relayer.run_your_own",
            )
        }
    }
}

/** Why the catalog could not be read, in the user's words. */
@Composable
private fun relayerFetchErrorText(error: Throwable): String = when (error) {
    is RelayersFetchError.BadStatus ->
        if (error.code == 404) stringResource(R.string.relayer_fetch_no_published_yet) else stringResource(R.string.relayer_fetch_failed_status, error.code)
    is RelayersFetchError.MalformedDocument, is UntrustedAssetException -> stringResource(R.string.relayer_fetch_failed_malformed)
    else -> stringResource(R.string.relayer_fetch_failed_offline)
}
