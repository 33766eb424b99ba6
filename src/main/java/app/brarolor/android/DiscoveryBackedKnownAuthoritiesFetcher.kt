package app.brarolor.android

import app.brarolor.android.moderation.AuthorityListing
import app.brarolor.android.moderation.KnownAuthoritiesFetcher
import app.brarolor.android.moderation.keyBytesFromReference

import java.util.Base64

/**
 * `KnownAuthoritiesFetcher` that merges the discovery `moderation`
 * seats with an existing fetcher.
 *
 * - Only `moderation` seats are consumed.
 * - Operator pubkey: pinned via [keyBytesFromReference]; a missing key
 *   or one that is not 32 bytes SKIPS the seat.
 * - A seat without an `https` endpoint is skipped.
 * - `warning` status hides the seat from the picker (reviewed entries
 *   only).
 * - Discovered seats are deduped by `componentId`, first occurrence
 *   wins; a discovered seat whose `componentId` also appears in the
 *   fallback's listings is dropped in favour of the fallback's entry.
 * - A fallback failure is non-fatal as long as discovery produced at
 *   least one listing; otherwise the fallback's error is rethrown.
 */
class DiscoveryBackedKnownAuthoritiesFetcher(
    private val catalog: DiscoverySeatCatalog,
    private val fallback: KnownAuthoritiesFetcher,
) : KnownAuthoritiesFetcher {

    override suspend fun fetchLatest(): List<AuthorityListing> {
        val discovered = discoveredListings().distinctBy { it.componentId }
        // Assigned only inside the try; the catch always returns or throws, so it is definitely
        // set below.
        val legacy: List<AuthorityListing>
        try {
            legacy = fallback.fetchLatest()
        } catch (fallbackError: Exception) {
            // Rethrowing when discovery is empty surfaces the failure instead of an empty list
            // that would look like "no authorities".
            if (discovered.isEmpty()) throw fallbackError
            return discovered
        }
        val legacyIds = legacy.map { it.componentId }.toSet()
        // Discovery-only seats come first, then every fallback listing in its own order; with
        // discovered [a, b] and fallback [b, c], the result is [a, fallback b, c].
        return discovered.filterNot { it.componentId in legacyIds } + legacy
    }

    private suspend fun discoveredListings(): List<AuthorityListing> =
        catalog.reviewedEntries(SEAT_TYPE)
            .filterNot { it.attributed.entry.status?.state == "warning" }
            .mapNotNull { entry ->
                val seat = entry.attributed.entry
                val operatorKey = keyBytesFromReference(seat.operator)
                    ?.takeIf { it.size == 32 }
                    ?: return@mapNotNull null
                // Only the first https endpoint is used.
                val apiBaseUrl = entry.firstEndpointUri(setOf("https"))
                    ?: return@mapNotNull null
                // A 32-byte key encodes to 44 Base64 characters with one trailing '='.
                AuthorityListing(
                    seat.componentId,
                    entry.displayName,
                    seat.manifest.uri,
                    apiBaseUrl,
                    Base64.getEncoder().encodeToString(operatorKey),
                )
            }

    companion object {
        const val SEAT_TYPE: String = "moderation"

        /**
         * Returns the bare fallback when no catalog is supplied, otherwise
         * wraps it in a discovery-backed fetcher.
         */
        fun wrapping(
            fallback: KnownAuthoritiesFetcher,
            catalog: DiscoverySeatCatalog?,
        ): KnownAuthoritiesFetcher =
            if (catalog == null) fallback
            else DiscoveryBackedKnownAuthoritiesFetcher(catalog, fallback)
    }
}
