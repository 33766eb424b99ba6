package app.brarolor.android.naming

import app.brarolor.android.identity.toHex
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Strict field reads: a missing key throws, and a value of the wrong primitive kind fails the requirement. */

internal fun JsonObject.text(key: String): String =
    getValue(key).jsonPrimitive.also { require(it.isString) }.content

/**
 * Quoted digits fail the requirement; `long` still throws on a fraction or an out-of-range value.
 */
internal fun JsonObject.number(key: String): Long =
    getValue(key).jsonPrimitive.also { require(!it.isString) }.long

/** The setting that points the client at another naming service. */
private const val NAMING_URL_PROPERTY = "onym.naming.url"

/**
 * Client of the BSN naming service at [baseUrl], shared through [NamingController]. Each change is
 * signed by the subject's key over `bsn-np:<action>:<subject>:<value>`; [hex] is the key encoding
 * that subjects use.
 */
class BsnNamingClient(
    private val baseUrl: String = System.getProperty(NAMING_URL_PROPERTY) ?: DEFAULT_URL,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /** A subject's name: its [label], the epoch millisecond it lapses at, and the accepted record. */
    data class Name(val label: String, val validUntil: Long, val record: JsonObject)

    /** Asks the service to offer [account] (a Stellar account ID or alias) to [subject]; returns the offer record. */
    suspend fun offer(account: String, subject: String, sign: suspend (ByteArray) -> ByteArray): JsonObject =
        post("offer", subject, "account", account, sign)

    /** Publishes the signed announcement of [record]; returns the name it gives [subject]. */
    suspend fun accept(record: JsonObject, subject: String, sign: suspend (ByteArray) -> ByteArray): Name =
        name(post("accept", subject, "id", record.text("id"), sign))

    /** Withdraws [subject]'s [record], so the subject stops resolving to it. */
    suspend fun disavow(record: JsonObject, subject: String, sign: suspend (ByteArray) -> ByteArray) {
        post("disavow", subject, "id", record.text("id"), sign)
    }

    /** [subject]'s current name, or null when it has none that holds. */
    suspend fun resolve(subject: String): Name? {
        val url = "$baseUrl/resolve".toHttpUrl().newBuilder().addQueryParameter("subject", subject).build()
        return call(Request.Builder().url(url).build())?.let(::name)
    }

    private suspend fun post(
        action: String,
        subject: String,
        key: String,
        value: String,
        sign: suspend (ByteArray) -> ByteArray,
    ): JsonObject {
        val signature = sign("bsn-np:$action:$subject:$value".toByteArray(Charsets.UTF_8))
        val body = buildJsonObject {
            put("subject", subject)
            put(key, value)
            put("signature", hex(signature))
        }.toString().toRequestBody("application/json".toMediaType())
        return call(Request.Builder().url("$baseUrl/$action").post(body).build())
            ?: throw IOException("BSN $action: not found")
    }

    /** The response's JSON object; null for 404; the service's message for any other failure. */
    private suspend fun call(request: Request): JsonObject? = withContext(Dispatchers.IO) {
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            when {
                response.code == 404 -> null
                !response.isSuccessful -> throw IOException(text.ifBlank { "BSN: HTTP ${response.code}" })
                else -> Json.parseToJsonElement(text).jsonObject
            }
        }
    }

    companion object {
        const val DEFAULT_URL: String = "https://bsn.atlas.names.example/bsn-np/v1"

        /** Lower-case hex of [bytes]. */
        fun hex(bytes: ByteArray): String = bytes.toHex()

        /** A name from the service's JSON: label, validUntil (a number) and record (an object) are required. */
        internal fun name(json: JsonObject): Name =
            Name(json.text("label"), json.number("validUntil"), json.getValue("record").jsonObject)
    }
}
