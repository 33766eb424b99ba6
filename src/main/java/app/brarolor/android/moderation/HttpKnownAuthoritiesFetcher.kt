/*
 * Fetches the authority list with one blocking OkHttp GET on the IO dispatcher, and decodes the
 * body as a JSON array of AuthorityListing. A non-2xx response throws IOException, and network and
 * decode errors reach the caller.
 */
package app.brarolor.android.moderation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.OkHttpClient
import okhttp3.Request

/** The known authorities as a JSON list of [AuthorityListing]s at [url]: discovery's fallback. */
class HttpKnownAuthoritiesFetcher(
    private val url: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
) : KnownAuthoritiesFetcher {
    override suspend fun fetchLatest(): List<AuthorityListing> = withContext(Dispatchers.IO) {
        // use closes the response on every path.
        httpClient.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
            // A missing body becomes an empty string, which fails to decode instead of giving an
            // empty list.
            ModerationJson.json.decodeFromString(ListSerializer(AuthorityListing.serializer()), it.body?.string().orEmpty())
        }
    }

    companion object {
        const val DEFAULT_URL: String = "https://downloads.example/moderation/authorities.json"
    }
}
