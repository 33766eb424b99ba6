package app.brarolor.android.moderation

/** Fetches a [PolicyDocument] at a URL. */
interface PolicyDocumentFetcher {
    /**
     * Return type is non-null, so a fetch that fails must throw.
     */
    suspend fun fetch(url: String): PolicyDocument
}
