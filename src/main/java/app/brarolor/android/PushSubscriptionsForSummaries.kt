/*
 * Maps each identity summary to one push subscription that carries its inbox tag and every relay
 * URL.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.push.PushSubscription
import app.brarolor.android.transport.nostr.NostrRelaysConfiguration

internal fun pushSubscriptionsForSummaries(
    summaries: List<IdentitySummary>,
    relays: NostrRelaysConfiguration,
): List<PushSubscription> {
    val relayURLs = relays.endpoints.map { it.url }
    // Without relay URLs no subscriptions are built, so three identities and zero relays give an
    // empty list.
    if (relayURLs.isEmpty()) return emptyList()
    return summaries.map { summary ->
        PushSubscription(
            IdentityRepository.inboxTag(summary.inboxPublicKey),
            relayURLs,
        )
    }
}
