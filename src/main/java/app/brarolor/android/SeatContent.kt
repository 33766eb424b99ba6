/*
 * Lays out a seat page body as a run of composables: explainer text, an in-use label, the in-use
 * rows or an empty message, the catalog suggestions, and a footnote. It adds no layout of its own,
 * so the caller's layout arranges these children, and each text resource id is resolved here.
 */
package app.brarolor.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.onboarding.R
import app.brarolor.android.settings.SettingsInfoRow
import app.brarolor.android.settings.SeatCatalogSection

/** A delivery seat's page body: what is in use (name to URL), then the catalog's suggestions. */
@Composable
internal fun SeatContent(
    explainer: Int,
    inUse: List<Pair<String, String>>,
    empty: Int,
    catalog: Pair<List<AttributedCatalogEntry>, List<PinnedConsentRecord?>>,
    onOpenConsent: (AttributedCatalogEntry) -> Unit,
    footnote: Int,
) {
    Text(stringResource(explainer), Modifier.padding(16.dp))
    SettingsSectionLabel(stringResource(R.string.onboarding_seat_section_in_use))
    // The empty message shows only for an empty list, and the forEach below then draws no rows.
    if (inUse.isEmpty()) Text(stringResource(empty), Modifier.padding(16.dp))
    inUse.forEach { (name, url) -> SettingsInfoRow(icon = {}, title = name, subtitle = url) }
    SeatCatalogSection(catalog.first, catalog.second, onOpenConsent)
    Text(stringResource(footnote), Modifier.padding(16.dp))
}
