package app.brarolor.android.chats

import app.brarolor.android.transport.blossom.BlossomClient
import app.brarolor.android.transport.blossom.BlossomException

/**
 * Decides which media server an attachment may be fetched from: only one whose URL is in the
 * allowed list (the configured servers, [app.brarolor.android.AllowedStampServers]), so a message
 * can't make the app call a server of the sender's choosing.
 */
object BlossomServerStampPolicy {
    /**
     * The client bound to [candidateURL] when it is allowed; throws [BlossomException] otherwise.
     * URLs compare without a trailing slash and the scheme and host case-insensitively.
     */
    fun client(candidateURL: String, allowedServers: List<String>, baseClient: BlossomClient): BlossomClient {
        val candidate = normalized(candidateURL)
        if (candidate.isEmpty() || allowedServers.none { normalized(it) == candidate }) {
            throw BlossomException("media server not allowed: $candidateURL")
        }
        return baseClient.bound(candidateURL)
    }

    private fun normalized(url: String): String =
        runCatching { java.net.URI(url.trim().trimEnd('/')) }.getOrNull()
            ?.let { uri -> "${uri.scheme?.lowercase()}://${uri.authority?.lowercase()}${uri.path.orEmpty()}" }.orEmpty()
}
