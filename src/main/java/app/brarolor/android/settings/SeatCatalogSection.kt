package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.strings.R

/**
 * The discovery catalog's services for one seat, each marked when its consent is pinned
 * ([consents] lies beside [entries]); a tap opens its consent gate. Nothing when there are none.
 */
@Composable
internal fun SeatCatalogSection(
    entries: List<AttributedCatalogEntry>,
    consents: List<PinnedConsentRecord?>,
    onEntry: (AttributedCatalogEntry) -> Unit,
) {
    if (entries.isEmpty()) return
    SettingsSectionLabel(stringResource(R.string.discovery_catalog_section))
    DiscoveryCatalogCard(entries, consents, onEntry)
}
