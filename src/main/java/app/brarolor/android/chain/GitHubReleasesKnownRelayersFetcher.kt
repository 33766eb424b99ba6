/*
 * Fetches the relayer list over OkHttp on the IO dispatcher. The detached signature is fetched
 * first, then the document; its raw bytes go to the verifier and are only then decoded as UTF-8
 * JSON into relayer endpoints. A non-success status or an undecodable document surfaces as a
 * RelayersFetchError case, and a missing body as IOException.
 */
package app.brarolor.android.chain

import app.brarolor.android.foundation.TrustedAssetVerifier
import app.brarolor.android.foundation.fetchDetachedSignature
import app.brarolor.android.foundation.signatureUrlFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Downloads `relayers.json` together with its detached signature and
 * verifies the bytes through [TrustedAssetVerifier] before parsing them.
 * Unverified bytes are never decoded.
 */
public class GitHubReleasesKnownRelayersFetcher(
    private val httpClient: OkHttpClient,
    private val url: String = DEFAULT_URL,
    private val verifier: TrustedAssetVerifier = TrustedAssetVerifier(),
) : KnownRelayersFetcher {

    override suspend fun fetch(): List<RelayerEndpoint> = withContext(Dispatchers.IO) {
        // The signature is fetched before the document request, so a failure there stops the call
        // before the main download starts.
        val sig = httpClient.fetchDetachedSignature(signatureUrlFor(url))
        val request = Request.Builder()
            .url(url.toHttpUrl())
            .header("Accept", "application/json")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw RelayersFetchError.BadStatus(response.code)
            }
            val bytes = response.body?.bytes() ?: throw IOException("empty response body")
            // The same byte array is passed to the verifier and then decoded, so the parsed text
            // is exactly what was checked.
            verifier.gate("relayers.json", bytes, sig)
            val body = String(bytes, Charsets.UTF_8)
            try {
                jsonFormat.decodeFromString<KnownRelayersDocument>(body).relayers
            } catch (e: SerializationException) {
                throw RelayersFetchError.MalformedDocument(e)
            }
        }
    }

    public companion object {
        public const val DEFAULT_URL: String =
            "https://downloads.example/relayer/releases/latest/download/relayers.json"

        /**
         * Unknown keys are skipped, so extra fields in the document do not raise
         * MalformedDocument.
         */
        private val jsonFormat = Json { ignoreUnknownKeys = true }
    }
}
