package app.brarolor.android.group

import kotlinx.coroutines.flow.StateFlow

/**
 * Durable store for inbound intro requests and their decline tombstones.
 */
interface IntroRequestStore {

    /** Pending intro requests. */
    val requests: StateFlow<List<IntroRequest>>

    /**
     * Insert [request]. Returns `false` when it was refused, `true` on a
     * fresh insert.
     */
    suspend fun record(request: IntroRequest): Boolean

    /** Remove the request with [id]. */
    suspend fun consume(id: String)

    /** Point-read of the declined collapse keys. */
    suspend fun declinedCollapseKeys(): Set<String>

    /** Record a local decline by [collapseKey]. */
    suspend fun recordDeclined(collapseKey: String)

    /** Drop tombstones tied to [retiringPublicKeysHex]. */
    suspend fun pruneTombstones(retiringPublicKeysHex: Set<String>)

    /** Re-derive the tombstone set against [livePublicKeysHex]. */
    suspend fun reconcileTombstones(livePublicKeysHex: Set<String>)
}
