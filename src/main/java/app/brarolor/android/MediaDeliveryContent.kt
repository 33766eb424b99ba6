/*
 * Renders the Media Delivery onboarding seat by giving SeatContent the media servers now
 * configured and the discovery catalog for this seat type. The flow and writeScope parameters are
 * accepted but not read, and taps on catalog entries go straight to onOpenConsent.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.onboarding.OnboardingFlow
import app.brarolor.android.onboarding.R
import kotlinx.coroutines.CoroutineScope

/** The Media Delivery seat: the media servers in use, and the catalog's, each opening its consent. */
@Composable
internal fun MediaDeliveryContent(
    deps: AppDependencies,
    @Suppress("UNUSED_PARAMETER") flow: OnboardingFlow,
    @Suppress("UNUSED_PARAMETER") writeScope: CoroutineScope,
    onOpenConsent: (AttributedCatalogEntry) -> Unit,
) {
    // Collected with lifecycle awareness, so the list recomposes on each new value while the
    // screen is at least started.
    val servers by deps.blossomServersFlow.collectAsStateWithLifecycle()
    // Each configured endpoint becomes a name-to-URL pair for the in-use list.
    SeatContent(
        explainer = R.string.onboarding_media_explainer,
        inUse = servers.endpoints.map { it.name to it.url },
        empty = R.string.onboarding_media_empty,
        catalog = rememberSeatCatalog(deps, DiscoveryBackedKnownBlossomServersFetcher.SEAT_TYPE),
        onOpenConsent = onOpenConsent,
        footnote = R.string.onboarding_media_footnote,
    )
}
