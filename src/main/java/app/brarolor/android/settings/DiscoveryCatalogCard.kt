package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.strings.R

/**
 * The discovery catalog's services, one row each: its name, and its operator or, when its consent
 * is pinned ([consents] lies beside [entries]), that mark; a tap opens its consent gate.
 */
@Composable
internal fun DiscoveryCatalogCard(
    entries: List<AttributedCatalogEntry>,
    consents: List<PinnedConsentRecord?>,
    onEntryTap: (AttributedCatalogEntry) -> Unit,
) {
    entries.forEachIndexed { index, entry ->
        SettingsActionRow(
            icon = {},
            title = entry.entry.displayName,
            subtitle = if (consents.getOrNull(index) != null) stringResource(R.string.discovery_chip_consented) else entry.entry.operator,
            onClick = { onEntryTap(entry) },
            tag = "settings.catalog_entry",
        )
    }
}
