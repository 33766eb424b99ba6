package app.brarolor.android.moderation

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

private val prettyJson = Json { prettyPrint = true }

fun SignedManifest.displayJson(): String =
    try {
        // Parsing and re-encoding indents the manifest for display.
        val element = ModerationJson.json.parseToJsonElement(rawBytes.decodeToString())
        prettyJson.encodeToString(JsonElement.serializer(), element)
    } catch (_: Exception) {
        // Not valid JSON: show the raw text as-is.
        rawBytes.decodeToString()
    }

/**
 * Example: "hate-speech" becomes "HATE SPEECH"; Locale.ROOT gives the same result in every device
 * language.
 */
fun violationClassDisplayName(classId: String): String =
    classId.replace('-', ' ').uppercase(Locale.ROOT)
