package app.brarolor.android

import app.brarolor.android.transport.nostr.KnownNostrRelaysFetcher
import app.brarolor.android.transport.nostr.NostrRelayEndpoint

/**
 * Reads reviewed `transport.message` seat entries from [catalog] as
 * [NostrRelayEndpoint]s.
 *
 * When no entry has a `wss` endpoint, the result of [fallback] is returned,
 * or an empty list when there is no fallback.
 */
class DiscoveryBackedKnownNostrRelaysFetcher(
    private val catalog: DiscoverySeatCatalog,
    private val fallback: KnownNostrRelaysFetcher?,
) : KnownNostrRelaysFetcher {

    override suspend fun fetch(): List<NostrRelayEndpoint> {
        // Entries without a wss endpoint are dropped, so a catalog listing only other schemes
        // still falls through to the fallback.
        val reviewed = catalog.reviewedEntries(SEAT_TYPE).mapNotNull { entry ->
            val uri = entry.firstEndpointUri(setOf("wss")) ?: return@mapNotNull null
            NostrRelayEndpoint(url = uri, name = entry.displayName)
        }
        if (reviewed.isNotEmpty()) return reviewed
        // A null fallback gives an empty list.
        return fallback?.fetch().orEmpty()
    }

    companion object {
        const val SEAT_TYPE = "transport.message"

        fun wrapping(
            fallback: KnownNostrRelaysFetcher?,
            catalog: DiscoverySeatCatalog?,
        ): KnownNostrRelaysFetcher? {
            // A null catalog yields the fallback itself, possibly null, rather than a wrapper.
            return catalog?.let { DiscoveryBackedKnownNostrRelaysFetcher(catalog = it, fallback = fallback) }
                ?: fallback
        }
    }
}
