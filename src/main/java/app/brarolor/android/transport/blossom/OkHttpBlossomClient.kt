package app.brarolor.android.transport.blossom

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * [BlossomClient] over HTTP against the media server at [baseUrl]: `PUT /upload` stores a blob and
 * answers its descriptor, `GET /<sha256>` serves it back. A 404 is [BlobNotFoundException]; any other
 * failure, a transport one included, is [BlossomException].
 */
class OkHttpBlossomClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
) : BlossomClient {
    override suspend fun upload(blob: ByteArray, mimeType: String): BlobDescriptor {
        val request = Request.Builder().url("${baseUrl.trimEnd('/')}/upload").put(blob.toRequestBody(mimeType.toMediaType())).build()
        val body = call(request, null)
        val json = Json.parseToJsonElement(String(body)).jsonObject
        return BlobDescriptor(
            json["sha256"]!!.jsonPrimitive.content,
            json["url"]!!.jsonPrimitive.content,
            json["size"]!!.jsonPrimitive.int,
        )
    }

    override suspend fun download(sha256: String): ByteArray =
        call(Request.Builder().url("${baseUrl.trimEnd('/')}/$sha256").build(), sha256)

    /** A client for [serverUrl] over the same connection pool. */
    override fun bound(serverUrl: String): BlossomClient = OkHttpBlossomClient(serverUrl, httpClient)

    private suspend fun call(request: Request, sha256: String?): ByteArray = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(request).execute().use { response ->
                if (response.code == 404 && sha256 != null) throw BlobNotFoundException(sha256, 404)
                if (!response.isSuccessful) throw BlossomException("HTTP ${response.code} from ${request.url}")
                response.body!!.bytes()
            }
        } catch (e: IOException) {
            throw BlossomException(e.message ?: "media server unreachable")
        }
    }
}
