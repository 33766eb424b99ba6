package app.brarolor.android.chain

/**
 * Fetches + decodes the contract-IDs manifest.
 */
interface ContractsManifestFetcher {
    /** Decode the manifest, returning it together with its raw JSON. */
    suspend fun fetch(): FetchResult

    /**
     * Pairs the typed manifest with the JSON text it was decoded from.
     */
    data class FetchResult(val manifest: ContractsManifest, val rawJson: String)
}
