package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

/**
 * One signed snapshot of a catalog: [sequence] counts snapshots, [previous] is the digest of the
 * one before it (none for the first).
 */
@Serializable
data class CatalogSnapshot(
    val catalogId: String,
    val sequence: Long,
    val previous: String? = null,
    val entries: List<CatalogEntry>,
    val signature: String,
)
