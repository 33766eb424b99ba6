package app.brarolor.android.discovery

/**
 * Pluggable fetch seam: returns the body at [url], limited to [maxBytes].
 */
interface DiscoveryFetching {
    /**
     * DiscoveryProfile body limits fit maxBytes, e.g. MAX_MANIFEST_BYTES = 64 * 1024 = 65536.
     */
    suspend fun fetch(url: String, maxBytes: Int): ByteArray
}
