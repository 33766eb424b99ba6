package app.brarolor.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.PinnedConsentRecord

/**
 * The discovery catalog's entries for [seat], and beside each the consent pinned for it (null where
 * none). Both are empty while discovery is absent.
 */
@Composable
internal fun rememberSeatCatalog(
    dependencies: AppDependencies,
    seat: String,
): Pair<List<AttributedCatalogEntry>, List<PinnedConsentRecord?>> {
    val discovery = dependencies.discovery
    val state = discovery?.stateFlow?.collectAsStateWithLifecycle()?.value
    val entries = state?.entries.orEmpty().filter { it.entry.seatType == seat }
    val consents by produceState(emptyList<PinnedConsentRecord?>(), entries) {
        value = entries.map { discovery?.activeConsent?.invoke(it.entry.componentId) }
    }
    return entries to consents
}

/** The consent gate's route for [entry]: its seat and component, URI-encoded. */
internal fun moduleConsentRoute(entry: AttributedCatalogEntry): String =
    "module_consent/${Uri.encode(entry.entry.seatType)}/${Uri.encode(entry.entry.componentShortId)}"
