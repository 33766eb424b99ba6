package app.brarolor.android.moderation

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Authority manifest for one component and seat; `operatorKey` is written
 * under the serial name `operator`.
 */
@Serializable
public data class AuthorityManifest(
    val version: Int = 1,
    val componentId: String,
    val seat: String = "moderation",
    @SerialName("operator") val operatorKey: String,
    val moderationProfileId: String = "",
    val violationClasses: List<ViolationClass> = emptyList(),
    val newHolderAppeal: String? = null,
    val appellate: String? = null,
    val validUntil: String,
    /** Where the authority publishes its moderation policy, read with a [PolicyDocumentFetcher]. */
    val policyDocument: String? = null,
) {
    /** First violation class whose `classId` equals [id], or null. */
    public fun violationClass(id: String): ViolationClass? = violationClasses.find { it.classId == id }
}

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
