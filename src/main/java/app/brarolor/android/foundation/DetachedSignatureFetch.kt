package app.brarolor.android.foundation

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The detached-signature sibling URL for an asset URL: always the asset
 * URL with `.sig` appended.
 */
fun signatureUrlFor(assetUrl: String): String = "$assetUrl.sig"

/**
 * Fetches the detached signature at [sigUrl].
 *
 * Returns the 64-byte signature on HTTP 2xx with the correct byte
 * length; returns `null` on any other outcome (invalid URL, network
 * failure, non-2xx, missing body, wrong length).
 */
fun OkHttpClient.fetchDetachedSignature(sigUrl: String): ByteArray? {
    return try {
        // A malformed URL makes toHttpUrl throw, and the catch below turns that into null.
        val httpUrl = sigUrl.toHttpUrl()
        val request = Request.Builder().url(httpUrl).build()
        // use closes the response on every return path, including the early nulls.
        newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@fetchDetachedSignature null
            val bytes = response.body?.bytes() ?: return@fetchDetachedSignature null
            // Anything but exactly 64 bytes, an empty body included, is rejected.
            if (bytes.size != 64) {
                return@fetchDetachedSignature null
            }
            bytes
        }
    } catch (e: Exception) {
        null
    }
}
