package app.brarolor.android.moderation

/** Fetches the latest known-authorities listing. */
interface KnownAuthoritiesFetcher {
    /**
     * Suspends while fetching; the returned list may be empty, so handle that.
     */
    suspend fun fetchLatest(): List<AuthorityListing>
}
