package app.brarolor.android.moderation

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs [body] as JSON to [url] and decodes the answer with [serializer]. A transport failure is
 * thrown as [unreachable] makes it; an HTTP error status as [rejected] makes it from the status and
 * the body's `code` and `message`.
 */
internal suspend fun <T> moderationPost(
    httpClient: OkHttpClient,
    url: String,
    body: ByteArray,
    serializer: KSerializer<T>,
    unreachable: (IOException) -> Exception,
    rejected: (Int, String?, String) -> Exception,
): T = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()
    val (code, text) = try {
        httpClient.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
    } catch (e: IOException) {
        throw unreachable(e)
    }
    if (code !in 200..299) {
        val error = runCatching { ModerationJson.json.parseToJsonElement(text) as JsonObject }.getOrNull()
        throw rejected(code, error?.get("code")?.jsonPrimitive?.content, error?.get("message")?.jsonPrimitive?.content ?: "HTTP $code")
    }
    ModerationJson.json.decodeFromString(serializer, text)
}
