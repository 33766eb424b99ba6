package app.brarolor.android.push

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The push gateway at [baseUrl], which watches the relays for this device's inboxes and wakes it:
 * registrations are held per push token under `/v1/registrations/<token>`.
 */
class PushGateway(
    private val httpClient: OkHttpClient,
    private val baseUrl: String = DEFAULT_URL,
) {
    /** Hands the gateway [registration], replacing what it held for the token; throws when refused. */
    suspend fun register(registration: PushRegistration) {
        call(Request.Builder().url("$baseUrl/v1/registrations").post(encode(registration).toRequestBody(JSON)).build())
    }

    /** Drops every subscription the gateway holds for [token]. */
    suspend fun unregister(token: String) {
        call(Request.Builder().url("$baseUrl/v1/registrations/$token").delete().build())
    }

    /** Whether the gateway still holds [token]'s registration; false once it has revoked it. */
    suspend fun holds(token: String): Boolean =
        call(Request.Builder().url("$baseUrl/v1/registrations/$token").build()) != NOT_FOUND

    /** The response code, 404 included; any other failure throws. */
    private suspend fun call(request: Request): Int = withContext(Dispatchers.IO) {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != NOT_FOUND) {
                throw IOException("push gateway: HTTP ${response.code} ${response.body?.string().orEmpty()}")
            }
            response.code
        }
    }

    companion object {
        const val DEFAULT_URL: String = "https://push.example"

        private const val NOT_FOUND = 404

        private val JSON = "application/json".toMediaType()

        /** The registration as the gateway reads it; its hash is what an attestation is bound to. */
        fun encode(registration: PushRegistration): String =
            Json.encodeToString(PushRegistration.serializer(), registration)
    }
}
