package app.brarolor.android.settings

import java.net.URI
import java.net.URISyntaxException

/**
 * [input] as a server address of [scheme] (`https`, `wss`): trimmed, with a host and nothing but
 * an optional port and path; null when it is not one.
 */
internal fun validEndpointUrl(input: String, scheme: String): String? {
    val uri = try {
        URI(input.trim())
    } catch (e: URISyntaxException) {
        return null
    }
    val acceptable = uri.scheme.equals(scheme, ignoreCase = true) && !uri.host.isNullOrEmpty() &&
        uri.userInfo == null && uri.query == null && uri.fragment == null
    return if (acceptable) uri.toString().trimEnd('/') else null
}
