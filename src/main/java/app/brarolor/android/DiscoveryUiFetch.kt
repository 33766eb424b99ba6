/*
 * Fetches discovery bytes for a URL through the injected fetcher, capped at 256 * 1024 = 262,144
 * bytes.
 */
package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryFetching

internal class DiscoveryUiFetch(private val discoveryFetcher: DiscoveryFetching) {
    suspend operator fun invoke(discoveryURL: String): ByteArray =
        discoveryFetcher.fetch(discoveryURL, maxBytes = 256 * 1024)
}
