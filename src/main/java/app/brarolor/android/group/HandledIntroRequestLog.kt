package app.brarolor.android.group

/**
 * Replay guard for admin-side processing of relayed group-intro requests,
 * bounded to [MAX_ENTRIES] recorded ids.
 */
interface HandledIntroRequestLog {
    suspend fun handledIds(): Set<String>

    /**
     * Record [id] as handled for the intro key [introPublicKeyHex].
     */
    suspend fun record(id: String, introPublicKeyHex: String)

    /**
     * Declined collapse keys are recorded without an intro key, so prune's key filter does not
     * reach them.
     */
    suspend fun declinedCollapseKeys(): Set<String>

    /**
     * Persist [collapseKey] into the declined-collapse set.
     */
    suspend fun recordDeclined(collapseKey: String)

    /**
     * Reconcile the log against the currently live intro public keys
     * [livePublicKeysHex].
     */
    suspend fun reconcile(livePublicKeysHex: Set<String>)

    /**
     * Drop every recorded row whose introPublicKeyHex is in [retiringPublicKeysHex].
     */
    suspend fun prune(retiringPublicKeysHex: Set<String>)

    companion object {
        // This is the cap on recorded handled ids stated in the contract above.
        const val MAX_ENTRIES: Int = 2000
    }
}
