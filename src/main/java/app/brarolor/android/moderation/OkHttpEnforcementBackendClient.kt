/*
 * Talks to the enforcement backend for challenges, device enrollment, mandate countersignatures
 * and gate checks. Each method serializes its request, then the private post sends it to baseUrl
 * plus a path through moderationPost. That mapping turns transport failures into
 * BackendUnreachableException and error statuses into BackendRejectedException.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * [EnforcementBackendClient] over HTTP: each call POSTs JSON to `[baseUrl]/<path>` and decodes the
 * JSON answer. A transport failure is [BackendUnreachableException]; an HTTP error status is
 * [BackendRejectedException] with the body's `code` and `message`.
 */
class OkHttpEnforcementBackendClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
) : EnforcementBackendClient {
    /**
     * The body is a JSON object with the single field "purpose".
     */
    override suspend fun fetchChallenge(purpose: String): IssuedChallenge =
        post("challenges", buildJsonObject { put("purpose", purpose) }.toString().encodeToByteArray(), IssuedChallenge.serializer())

    override suspend fun enrollDevice(request: EnrollmentRequest): DeviceEnrollment =
        post("devices", ModerationJson.json.encodeToString(EnrollmentRequest.serializer(), request).encodeToByteArray(), DeviceEnrollment.serializer())

    /**
     * The mandate's wire bytes go out as they are, not re-encoded, under the JSON content type
     * that moderationPost sets.
     */
    override suspend fun countersignMandate(mandateWireBytes: ByteArray): InterfaceCountersignature =
        post("mandates/countersign", mandateWireBytes, InterfaceCountersignature.serializer())

    override suspend fun gateCheck(request: GateCheckRequest): GateCheckResult =
        post("gate-check", ModerationJson.json.encodeToString(GateCheckRequest.serializer(), request).encodeToByteArray(), GateCheckResultSerializer)

    /**
     * baseUrl is joined as given, with a single slash before the path.
     */
    private suspend fun <T> post(path: String, body: ByteArray, serializer: KSerializer<T>): T =
        moderationPost(
            httpClient, "$baseUrl/$path", body, serializer,
            { BackendUnreachableException(it.message ?: "enforcement backend unreachable", it) },
            ::BackendRejectedException,
        )

    companion object {
        const val DEFAULT_URL: String = "https://enforcement.example/v1"
    }
}
