package app.brarolor.android.foundation

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Canonical signing-byte rules for `ServiceManifest`.
 *
 * **Single source of truth for the bytes the publisher signs and the consumer verifies.**
 *
 * Algorithm: take the manifest as a JSON object, drop any requested keys at the
 * top level, sort keys by UTF-8 byte order at every nesting level, and serialize
 * with no whitespace. Arrays preserve element order. Strings are emitted UTF-8.
 */
object ServiceManifestCanonical {

    /**
     * @return canonical bytes the publisher signs / consumer verifies. Excludes
     *   the top-level `signature` field. To exclude additional metadata
     *   before signing, use the overload with an `omitting` set.
     */
    fun signingBytes(raw: ByteArray): ByteArray =
        signingBytes(raw, omitting = setOf("signature"))

    /**
     * Canonicalize a manifest, dropping the listed top-level keys before sorting.
     *
     * Both the signer and the verifier need to drop the same set of keys.
     */
    fun signingBytes(raw: ByteArray, omitting: Set<String>): ByteArray {
        val obj = ServiceManifestFormat.topLevelObject(raw)
        // Only top-level keys are dropped; a nested "signature" key stays in the signed bytes.
        val withoutOmitted = JsonObject(obj.filterKeys { it !in omitting })
        return Json.encodeToString(JsonElement.serializer(), sortKeysRecursively(withoutOmitted))
            .toByteArray(Charsets.UTF_8)
    }

    // Lexicographic by UTF-8 *byte* order, NOT Java/Kotlin's default UTF-16
    // `compareTo`. The two diverge for supplementary-plane (astral) code points,
    // which encode to UTF-16 surrogates but to UTF-8 bytes 0xF0–0xF4 (sorting
    // HIGHER than BMP CJK, which encodes to 0xE4–0xEF).
    private val UTF8_BYTE_ORDER = Comparator<String> { a, b ->
        val ab = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        val min = minOf(ab.size, bb.size)
        for (i in 0 until min) {
            // Kotlin bytes are signed, so masking with 0xFF compares them as 0–255; otherwise 0xE4
            // would count as -28 and sort before ASCII.
            val diff = (ab[i].toInt() and 0xFF) - (bb[i].toInt() and 0xFF)
            if (diff != 0) return@Comparator diff
        }
        // When all shared bytes match, the shorter key sorts first, so "ab" comes before "abc".
        ab.size - bb.size
    }

    internal fun sortKeysRecursively(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries
                .sortedWith(Comparator { x, y -> UTF8_BYTE_ORDER.compare(x.key, y.key) })
                .associate { it.key to sortKeysRecursively(it.value) },
        )
        is JsonArray -> JsonArray(element.map(::sortKeysRecursively))
        else -> element
    }
}
