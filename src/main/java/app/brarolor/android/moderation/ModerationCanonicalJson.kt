package app.brarolor.android.moderation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Canonical bytes of JSON values, the bytes that moderation signatures are made over. */
object ModerationCanonicalJson {
    /**
     * UTF-8 of [value] with every object's keys in sorted order at every depth and no whitespace,
     * so signer and verifier arrive at the same bytes whatever order the fields were written in.
     */
    fun canonicalBytes(value: JsonObject): ByteArray = canonical(value).encodeToByteArray()

    /** Canonical bytes of [value] as [serializer] encodes it, its `signature` left out unless [signed]. */
    fun <T> canonicalBytes(serializer: KSerializer<T>, value: T, signed: Boolean): ByteArray {
        val obj = ModerationJson.json.encodeToJsonElement(serializer, value) as JsonObject
        return canonicalBytes(if (signed) obj else JsonObject(obj.filterKeys { it != "signature" }))
    }

    private fun canonical(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { (key, value) -> "${canonical(JsonPrimitive(key))}:${canonical(value)}" }
        is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
        else -> ModerationJson.json.encodeToString(JsonElement.serializer(), element)
    }
}
