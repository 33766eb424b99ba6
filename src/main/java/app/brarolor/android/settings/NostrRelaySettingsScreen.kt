/*
 * Lays out the Nostr relay settings as one scrolling column: the shared endpoint list driven by
 * NostrRelaySettingsViewModel, the discovery catalog's relay services, a link to running one's own
 * relay, and a footnote. Consent records and navigation come in as parameters, so the only state
 * here is the collected view model state.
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
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.strings.R

/** The Nostr relays: the list with remove, a custom relay to add, the catalog's relays, and running one's own. */
@Composable
fun NostrRelaySettingsScreen(
    viewModel: NostrRelaySettingsViewModel,
    onBack: () -> Unit,
    onMyRelay: () -> Unit,
    seatEntries: List<AttributedCatalogEntry>,
    seatConsents: List<PinnedConsentRecord?>,
    onManageSeatConsent: (AttributedCatalogEntry) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { BackTopBar(stringResource(R.string.nostr_relays_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // Endpoints become name-to-URL pairs; the "wss" scheme matches the scheme the view
            // model hands its base class.
            EndpointListSection(
                viewModel = viewModel,
                tag = "nostr",
                endpoints = state.snapshot.endpoints.map { it.name to it.url },
                empty = stringResource(R.string.nostr_empty_configured),
                draft = state.customDraft,
                draftError = state.customDraftError,
                scheme = "wss",
            )
            // seatConsents must line up index by index with seatEntries; the section draws nothing
            // when there are no entries.
            SeatCatalogSection(seatEntries, seatConsents, onManageSeatConsent)
            // Opens the instructions screen through onMyRelay and changes no relay.
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.nostr_run_your_own_title),
                subtitle = stringResource(R.string.nostr_run_your_own_subtitle),
                onClick = onMyRelay,
                tag = "nostr.run_your_own",
            )
            Text(stringResource(R.string.nostr_relays_footnote), Modifier.padding(16.dp))
        }
    }
}
