package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * One service listed in a discovery catalog: the seat it fills, who operates it, and where its
 * signed manifest is.
 */
@Serializable
data class CatalogEntry(
    val seatType: String,
    val componentShortId: String,
    val displayName: String,
    val operator: String,
    val manifest: ManifestRef,
    /** A warning or review marker on the entry; none when it is in good standing. */
    val status: EntryStatus? = null,
) {
    /** The component's full id, as its manifest names it. */
    val componentId: String get() = "onym:component:$componentShortId"
}
