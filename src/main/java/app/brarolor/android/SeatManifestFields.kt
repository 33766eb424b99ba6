package app.brarolor.android

import java.net.URI
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Display-relevant fields decoded from a signed service-manifest
 * payload: `name`, `endpoints[].uri`, `networks`.
 *
 * Tolerant of missing or non-JSON bytes — every field falls back to
 * empty/null rather than throwing.
 */
class SeatManifestFields(rawBytes: ByteArray) {
    val name: String?
    val endpointUris: List<String>
    val networks: List<String>?

    init {
        // Invalid JSON or a non-object root becomes null, so every field below takes its empty or
        // null fallback.
        val root = try {
            val decoded = Json.parseToJsonElement(rawBytes.toString(Charsets.UTF_8))
            decoded as? JsonObject
        } catch (_: Exception) {
            null
        }
        name = root?.stringField("name")
        endpointUris = (root?.get("endpoints") as? JsonArray)?.mapNotNull { element ->
            (element as? JsonObject)?.stringField("uri")
        } ?: emptyList()
        // Unlike endpointUris, this stays null when `networks` is missing or not an array.
        // Non-string entries are dropped.
        networks = (root?.get("networks") as? JsonArray)?.mapNotNull { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        }
    }

    /** First `endpoints[].uri` whose lowercased scheme matches one of [schemes]. */
    fun firstEndpointUri(schemes: Set<String>): String? =
        endpointUris.firstOrNull { uri ->
            val scheme = try {
                // Relative or unparseable URIs give no scheme and are skipped. [schemes] must hold
                // lowercase names to match.
                URI(uri).scheme?.lowercase()
            } catch (_: Exception) {
                null
            }
            scheme != null && scheme in schemes
        }

    private companion object {
        fun JsonObject.stringField(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
