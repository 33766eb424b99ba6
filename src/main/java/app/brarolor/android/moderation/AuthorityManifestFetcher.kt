package app.brarolor.android.moderation

/**
 * Fetches the signed authority manifest for a listing.
 */
public interface AuthorityManifestFetcher {
    /**
     * Suspends, so call it from a coroutine; returns the listing's signed manifest.
     */
    public suspend fun fetch(listing: AuthorityListing): SignedManifest
}
