package app.brarolor.android.chain

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.Serializable

/**
 * One relayer endpoint as the user views it.
 */
@Serializable(with = RelayerEndpointSerializer::class)
data class RelayerEndpoint(
    val name: String,
    val url: String,
    val networks: List<String>,
) {
    companion object {
        const val CUSTOM_NETWORK: String = "custom"

        /**
         * Build a `custom`-nature endpoint from a bare URL:
         * `display name = host` (or the URL itself when it has no host),
         * `networks = ["custom"]`.
         */
        fun custom(url: String): RelayerEndpoint {
            // A URL that fails to parse, or parses without a host (e.g. `relay` or `mailto:x`),
            // uses the whole URL as its display name.
            val host = try {
                URI(url).host
            } catch (_: URISyntaxException) {
                null
            } ?: url
            return RelayerEndpoint(name = host, url = url, networks = listOf(CUSTOM_NETWORK))
        }
    }
}
