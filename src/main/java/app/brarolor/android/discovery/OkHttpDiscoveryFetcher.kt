/*
 * Downloads a URL into memory on the IO dispatcher and refuses plain HTTP at every hop. Redirects
 * are turned off in the derived client and handled by the loop in fetch instead. Each Location is
 * resolved against the current URL, must be HTTPS and must not be an IP literal (isIpLiteral in
 * the companion), and at most MAX_REDIRECTS hops are followed. A body is rejected if its declared
 * or actually read length passes maxBytes, and each rejection throws IOException.
 */
package app.brarolor.android.discovery

import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

// [DiscoveryFetching] built on OkHttp. Returns the raw HTTP body, capped at maxBytes.
class OkHttpDiscoveryFetcher(httpClient: OkHttpClient) : DiscoveryFetching {

    /** Shares the base client's config but blocks all redirects at the transport;
     *  redirects are followed manually in [fetch]. */
    private val client: OkHttpClient = httpClient.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(Duration.ofSeconds(60))
        .connectTimeout(Duration.ofSeconds(60))
        .readTimeout(Duration.ofSeconds(60))
        .build()

    override suspend fun fetch(url: String, maxBytes: Int): ByteArray =
        withContext(Dispatchers.IO) {
            var current = url.toHttpUrl()
            var redirects = 0
            var result: ByteArray? = null
            // A redirect hop leaves result null, so the loop goes round again with the updated
            // current URL. A non-null body ends the loop.
            while (result == null) {
                if (!current.isHttps) throw IOException("$current: https only")
                val request = Request.Builder().url(current).build()
                result = client.newCall(request).execute().use { response ->
                    if (response.isRedirect) {
                        // The count goes up before the check, so with MAX_REDIRECTS 3 the fourth
                        // redirect response throws.
                        redirects++
                        if (redirects > MAX_REDIRECTS) throw IOException("$url: more than $MAX_REDIRECTS redirects")
                        val location = response.header("Location")
                            ?: throw IOException("$url: redirect without Location")
                        // A relative Location such as "/next" resolves against the current URL. A
                        // value that gives no valid URL yields null.
                        val next = current.resolve(location)
                            ?: throw IOException("$url: unresolvable redirect target")
                        if (!next.isHttps) throw IOException("$url: redirect to non-HTTPS target refused")
                        if (isIpLiteral(next.host)) throw IOException("$url: redirect to IP-literal target refused")
                        current = next
                        return@use null
                    }
                    if (!response.isSuccessful) throw IOException("GET $url returned HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty response body")
                    // contentLength is -1 when the length is unknown, so this only catches a
                    // declared oversize. The read loop below catches the rest.
                    if (body.contentLength() > maxBytes) throw IOException("$url: response exceeds $maxBytes bytes")
                    body.source().use { source ->
                        val sink = Buffer()
                        var total = 0L
                        // Read at most one byte past the limit so an oversized body is detected.
                        while (true) {
                            // With maxBytes 10 and 8 bytes read, this asks for at most 3 more.
                            // Reaching 11 bytes throws.
                            val read = source.read(sink, maxBytes.toLong() + 1 - total)
                            if (read == -1L) break
                            total += read
                            if (total > maxBytes) throw IOException("$url: response exceeds $maxBytes bytes")
                        }
                        sink.readByteArray()
                    }
                }
            }
            result
        }

    internal companion object {
        private const val MAX_REDIRECTS = 3

        /** `:` (IPv6), all-numeric dot-separated labels (dotted quad), or a `0x`
         *  integer-shorthand prefix on the last label. */
        fun isIpLiteral(host: String): Boolean {
            if (host.contains(':')) return true
            val labels = host.split('.')
            if (labels.all { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }) return true
            if (labels.last().lowercase().startsWith("0x")) return true
            return false
        }
    }
}
