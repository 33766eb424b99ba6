package app.brarolor.android.transport.blossom

/**
 * Wraps a per-URL [BlossomClient] factory so callers keep the plain
 * [BlossomClient] API, but the URL itself is resolved on every call
 * from a [resolveBaseUrl] provider.
 */
class DynamicBaseUrlBlossomClient(
    private val resolveBaseUrl: suspend () -> String,
    private val makeClient: (String) -> BlossomClient,
) : BlossomClient {

    override suspend fun upload(blob: ByteArray, mimeType: String): BlobDescriptor {
        // The URL is resolved again on every call and no client is cached, so a changed server
        // selection applies to the next upload.
        val url = resolveBaseUrl()
        val resolved = makeClient(url)
        return resolved.upload(blob, mimeType)
    }

    override suspend fun download(sha256: String): ByteArray {
        val url = resolveBaseUrl()
        val resolved = makeClient(url)
        return resolved.download(sha256)
    }

    override fun bound(serverUrl: String): BlossomClient {
        // Only an https URL with a host gets a fixed client.
        val uri = runCatching { java.net.URI(serverUrl) }.getOrNull() ?: return this
        // Locale.ROOT keeps "HTTPS" matching on any device locale. A parse failure also falls back
        // to the dynamic client.
        if (uri.scheme?.lowercase(java.util.Locale.ROOT) == "https" && !uri.host.isNullOrEmpty()) {
            return makeClient(serverUrl)
        }
        // Fall through to dynamic semantics for any other input.
        return this
    }
}
