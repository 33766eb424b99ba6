package app.brarolor.android.moderation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [EnforcementBackendClient] over HTTP: each call POSTs JSON to `[baseUrl]/<path>` and decodes the
 * JSON answer. A transport failure is [BackendUnreachableException]; an HTTP error status is
 * [BackendRejectedException] with the body's `code` and `message`.
 */
class OkHttpEnforcementBackendClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
) : EnforcementBackendClient {
    override suspend fun fetchChallenge(purpose: String): IssuedChallenge =
        post("challenges", buildJsonObject { put("purpose", purpose) }.toString().encodeToByteArray(), IssuedChallenge.serializer())

    override suspend fun enrollDevice(request: EnrollmentRequest): DeviceEnrollment =
        post("devices", ModerationJson.json.encodeToString(EnrollmentRequest.serializer(), request).encodeToByteArray(), DeviceEnrollment.serializer())

    override suspend fun countersignMandate(mandateWireBytes: ByteArray): InterfaceCountersignature =
        post("mandates/countersign", mandateWireBytes, InterfaceCountersignature.serializer())

    override suspend fun gateCheck(request: GateCheckRequest): GateCheckResult =
        post("gate-check", ModerationJson.json.encodeToString(GateCheckRequest.serializer(), request).encodeToByteArray(), GateCheckResultSerializer)

    private suspend fun <T> post(path: String, body: ByteArray, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl/$path").post(body.toRequestBody("application/json".toMediaType())).build()
        val (code, text) = try {
            httpClient.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            throw BackendUnreachableException(e.message ?: "enforcement backend unreachable", e)
        }
        if (code !in 200..299) {
            val error = runCatching { ModerationJson.json.parseToJsonElement(text) as JsonObject }.getOrNull()
            throw BackendRejectedException(
                code,
                error?.get("code")?.jsonPrimitive?.content,
                error?.get("message")?.jsonPrimitive?.content ?: "HTTP $code",
            )
        }
        ModerationJson.json.decodeFromString(serializer, text)
    }

    companion object {
        const val DEFAULT_URL: String = "https://enforcement.example/v1"
    }
}
