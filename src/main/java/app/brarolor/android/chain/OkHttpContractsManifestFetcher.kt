/*
 * Fetches the contracts manifest with a blocking OkHttp call run on the IO dispatcher. A
 * non-success status or a missing body becomes an IOException. Otherwise the text goes through
 * decode, and the decoded manifest is returned together with the raw JSON it came from.
 */
package app.brarolor.android.chain

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads the contracts manifest at [url] and decodes it; malformed releases are dropped by [ContractsManifest.fromRaw]. */
class OkHttpContractsManifestFetcher(
    private val httpClient: OkHttpClient,
    private val url: String = DEFAULT_URL,
) : ContractsManifestFetcher {
    override suspend fun fetch(): ContractsManifestFetcher.FetchResult = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("contracts manifest: HTTP ${response.code}")
            val rawJson = response.body?.string() ?: throw IOException("empty response body")
            // The raw text travels with the decoded manifest, so the caller gets the exact
            // document that was parsed.
            ContractsManifestFetcher.FetchResult(decode(rawJson), rawJson)
        }
    }

    companion object {
        const val DEFAULT_URL: String = "https://downloads.example/contracts/releases/latest/download/contracts.json"

        /**
         * Unknown keys are skipped, so added manifest fields don't make decoding throw; a missing
         * required field still does.
         */
        private val json = Json { ignoreUnknownKeys = true }

        internal fun decode(rawJson: String): ContractsManifest =
            ContractsManifest.fromRaw(json.decodeFromString(RawContractsManifest.serializer(), rawJson))
    }
}
