package app.brarolor.android

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.foundation.SignedServiceManifest

/**
 * A discovery [AttributedCatalogEntry] joined with its full
 * [SignedServiceManifest] and decoded [SeatManifestFields].
 *
 * Which URI scheme(s) count as usable is caller-specific, so
 * [firstEndpointUri] takes the set to accept.
 */
class ReviewedSeatEntry(
    val attributed: AttributedCatalogEntry,
    val manifest: SignedServiceManifest,
    val fields: SeatManifestFields,
) {
    /** Manifest `name`, or the component id without its `onym:component:` prefix as fallback. */
    val displayName: String
        get() = fields.name?.takeIf { it.isNotEmpty() }
            ?: attributed.entry.componentId.removePrefix("onym:component:")

    /**
     * First `endpoints[].uri` whose lowercased scheme is a member of
     * [schemes], or `null` when the manifest advertises no usable endpoint.
     */
    fun firstEndpointUri(schemes: Set<String>): String? = fields.firstEndpointUri(schemes)
}
