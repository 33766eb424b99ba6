package app.brarolor.android.discovery

/**
 * Mutually-exclusive lifecycle of a discovery-index fetch.
 */
sealed class DiscoveryFetchStatus {
    /**
     * No fetch attempted yet.
     */
    data object Idle : DiscoveryFetchStatus()

    /**
     * Fetch in flight.
     */
    data object Fetching : DiscoveryFetchStatus()

    /**
     * Fetch succeeded.
     */
    data object Success : DiscoveryFetchStatus()

    /**
     * Fetch failed; [message] describes the failure.
     */
    data class Failed(val message: String) : DiscoveryFetchStatus()
}
