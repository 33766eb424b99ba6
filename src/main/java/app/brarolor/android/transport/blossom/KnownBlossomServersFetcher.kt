package app.brarolor.android.transport.blossom

/**
 * Source of the known Blossom servers catalog.
 */
public interface KnownBlossomServersFetcher {
    /**
     * Fetch the catalog's server endpoints.
     */
    public suspend fun fetch(): List<BlossomServerEndpoint>
}
