/*
 * Builds a stream of push subscriptions from identities and relay settings, emitting null first
 * and a real list only after both sources are ready.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.push.PushSubscription
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Project identities + relay configuration into the push subscription set.
 * Emits null until identities are loaded and relays are configured.
 */
internal suspend fun FlowCollector<List<PushSubscription>?>.pushSubscriptionsFlow(
    identityRepository: IdentityRepository,
    nostrRelaysRepository: NostrRelaysRepository,
) {
    // Null tells collectors the set is not known yet, as distinct from an empty list.
    emit(null)
    identityRepository.snapshots.filterNotNull().first()
    // Suspends until relays exist or the user has touched relay settings.
    nostrRelaysRepository.snapshots.first(::pushSubscriptionsRelaysConfigured)
    emitAll(
        combine(
            identityRepository.identities,
            nostrRelaysRepository.snapshots,
        ) { summaries, relays ->
            pushSubscriptionsForSummaries(summaries, relays)
        },
    )
}
