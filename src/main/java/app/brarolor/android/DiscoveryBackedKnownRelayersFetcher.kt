package app.brarolor.android

import app.brarolor.android.chain.KnownRelayersFetcher
import app.brarolor.android.chain.RelayerEndpoint

/**
 * Reads reviewed `notary` seat entries from [catalog] as [RelayerEndpoint]s.
 * Entries without their own network list get [DEFAULT_NETWORKS].
 *
 * When no entry has an `https` endpoint, the result of [fallback] is returned.
 */
class DiscoveryBackedKnownRelayersFetcher(
    private val catalog: DiscoverySeatCatalog,
    private val fallback: KnownRelayersFetcher,
) : KnownRelayersFetcher {

    override suspend fun fetch(): List<RelayerEndpoint> {
        val reviewed = catalog.reviewedEntries(SEAT_TYPE).mapNotNull { entry ->
            val uri = entry.firstEndpointUri(setOf("https"))
                ?: return@mapNotNull null
            // The entry's own network list is used when present; otherwise the entry gets both
            // DEFAULT_NETWORKS.
            RelayerEndpoint(
                name = entry.displayName,
                url = uri,
                networks = entry.fields.networks ?: DEFAULT_NETWORKS,
            )
        }
        if (reviewed.isNotEmpty()) return reviewed
        // The fallback is required here, so its list is returned as it is, even when empty.
        return fallback.fetch()
    }

    companion object {
        const val SEAT_TYPE = "notary"
        val DEFAULT_NETWORKS = listOf("testnet", "public")

        /**
         * This never returns null, because a missing catalog yields the non-null fallback.
         */
        fun wrapping(
            fallback: KnownRelayersFetcher,
            catalog: DiscoverySeatCatalog?,
        ): KnownRelayersFetcher =
            catalog?.let { DiscoveryBackedKnownRelayersFetcher(catalog = it, fallback = fallback) }
                ?: fallback
    }
}
