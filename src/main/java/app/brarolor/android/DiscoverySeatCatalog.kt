package app.brarolor.android

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.discovery.DiscoveryFetching
import app.brarolor.android.discovery.DiscoveryProfile
import app.brarolor.android.discovery.DiscoveryRepository
import app.brarolor.android.foundation.ServiceManifestReviewer
import java.util.concurrent.CancellationException

/**
 * Verified seat-manifest source for the marketplace. Uses the catalog entries the
 * app already holds. Each entry's manifest is fetched from `manifest.uri`, reviewed
 * against the entry's signed `manifest.digest`, and kept only if the manifest's
 * `operatorKey` matches the entry's operator. The seat fields come from the
 * reviewed manifest, not from the listing.
 */
class DiscoverySeatCatalog(
    val entries: suspend (String) -> List<AttributedCatalogEntry>,
    val fetchManifestBytes: suspend (String) -> ByteArray,
) {
    /** Production wiring: entries from the repository's snapshot filtered by seatType,
     *  manifest bytes via the discovery fetcher (256 KiB cap). */
    constructor(
        repository: DiscoveryRepository,
        fetcher: DiscoveryFetching,
    ) : this(
        entries = { seatType ->
            repository.snapshots.value.entries
                .filter { it.entry.seatType == seatType }
        },
        fetchManifestBytes = { uri -> fetcher.fetch(uri, DiscoveryProfile.MAX_DESTINATION_MANIFEST_BYTES) },
    )

    /**
     * Results keep the order of entries(seatType). Each entry is reviewed on its own, so one
     * failing manifest drops only that entry. An empty list means nothing passed. It does not
     * signal an error.
     */
    suspend fun reviewedEntries(seatType: String): List<ReviewedSeatEntry> {
        val reviewer = ServiceManifestReviewer()
        val out = mutableListOf<ReviewedSeatEntry>()
        for (entry in entries(seatType)) {
            val seat = entry.entry
            try {
                val bytes = fetchManifestBytes(seat.manifest.uri)
                val reviewed = reviewer.review(bytes, seat.manifest.digest) // digest gate + parse
                // If the digest matches but the manifest names another operator, the entry is
                // dropped without throwing.
                if (reviewed.signedManifest.operatorKey != seat.operator) continue // operator pin
                // Seat fields are parsed only from the bytes that passed the digest review.
                val fields = SeatManifestFields(reviewed.signedManifest.rawBytes)
                out += ReviewedSeatEntry(attributed = entry, manifest = reviewed.signedManifest, fields = fields)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Manifest unavailable or failing review: the entry is skipped and never
                // reaches the user as a seat.
            }
        }
        return out
    }
}
