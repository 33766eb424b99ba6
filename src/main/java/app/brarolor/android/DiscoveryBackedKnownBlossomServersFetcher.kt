package app.brarolor.android

import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.KnownBlossomServersFetcher

/**
 * Reads reviewed `blob.storage` seat entries from [catalog] as
 * [BlossomServerEndpoint]s. When no entry has an `https` endpoint, the
 * result of [fallback] is returned, or an empty list when there is none.
 */
class DiscoveryBackedKnownBlossomServersFetcher(
    private val catalog: DiscoverySeatCatalog,
    private val fallback: KnownBlossomServersFetcher?,
) : KnownBlossomServersFetcher {

    /**
     * Discovery results replace the fallback rather than merging with it. The fallback is
     * consulted only when no reviewed entry yields an https endpoint.
     */
    override suspend fun fetch(): List<BlossomServerEndpoint> {
        val reviewed = catalog.reviewedEntries(SEAT_TYPE).mapNotNull { entry ->
            val uri = entry.firstEndpointUri(setOf("https")) ?: return@mapNotNull null
            BlossomServerEndpoint(url = uri, name = entry.displayName)
        }
        if (reviewed.isNotEmpty()) return reviewed
        return fallback?.fetch().orEmpty()
    }

    companion object {
        const val SEAT_TYPE = "blob.storage"

        /**
         * Without a catalog, the fallback is returned unwrapped, and it may itself be null.
         */
        fun wrapping(
            fallback: KnownBlossomServersFetcher?,
            catalog: DiscoverySeatCatalog?,
        ): KnownBlossomServersFetcher? = catalog
            ?.let { DiscoveryBackedKnownBlossomServersFetcher(catalog = it, fallback = fallback) }
            ?: fallback
    }
}
