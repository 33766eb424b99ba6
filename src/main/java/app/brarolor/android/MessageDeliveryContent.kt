/*
 * Renders the Message Delivery onboarding seat by passing SeatContent the relays now configured
 * and the discovery catalog for the relay seat type. The flow and writeScope parameters are taken
 * but never read, and picking a catalog relay hands it straight to onOpenConsent.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.onboarding.OnboardingFlow
import app.brarolor.android.onboarding.R
import kotlinx.coroutines.CoroutineScope

/** The Message Delivery seat: the relays in use, and the catalog's relays, each opening its consent. */
@Composable
internal fun MessageDeliveryContent(
    deps: AppDependencies,
    @Suppress("UNUSED_PARAMETER") flow: OnboardingFlow,
    @Suppress("UNUSED_PARAMETER") writeScope: CoroutineScope,
    onOpenConsent: (AttributedCatalogEntry) -> Unit,
) {
    // The relay list is collected with lifecycle awareness, so each new value recomposes this seat
    // while it is at least started.
    val relays by deps.nostrRelaysFlow.collectAsStateWithLifecycle()
    // Each relay endpoint is mapped to a name-to-URL pair for the in-use list.
    SeatContent(
        explainer = R.string.onboarding_message_explainer,
        inUse = relays.endpoints.map { it.name to it.url },
        empty = R.string.onboarding_message_empty,
        catalog = rememberSeatCatalog(deps, DiscoveryBackedKnownNostrRelaysFetcher.SEAT_TYPE),
        onOpenConsent = onOpenConsent,
        footnote = R.string.onboarding_message_list_footnote,
    )
}
