/*
 * Serializable pairing of a catalog entry with its source attribution; both fields are required.
 */
package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class AttributedCatalogEntry(
    val entry: CatalogEntry,
    val attribution: SourceAttribution,
)
