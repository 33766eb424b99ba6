package app.brarolor.android.moderation

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Abuse report filed against a moderation identity. [signature] is made over
 * [signingBytes], the [ModerationCanonicalJson] of every other field. Evidence
 * refers to the offending ciphertext(s) by hash.
 */
@Serializable
data class ModerationReport(
    @EncodeDefault val reportVersion: Int = 1,
    val reportId: String,
    val reporter: String, // the reporter's moderation identity
    /** The reporter's full mandate. */
    val reporterMandate: String,
    val accused: String, // the moderation identity being reported
    val classId: String,
    val evidence: List<ReportEvidenceItem>,
    val filedAt: String,
    @EncodeDefault val signature: String = "", // signature over signingBytes
) {
    fun signingBytes(): ByteArray {
        val obj = ModerationJson.json.encodeToJsonElement(serializer(), this) as JsonObject
        // Removing the signature key gives the same bytes before and after signing, so a verifier
        // recomputes exactly what was signed.
        return ModerationCanonicalJson.canonicalBytes(JsonObject(obj.filterKeys { it != "signature" }))
    }

    /**
     * Unlike signingBytes, this keeps the signature and uses the encoder's plain output, not
     * canonical form.
     */
    fun wireBytes(): ByteArray =
        ModerationJson.json.encodeToString(serializer(), this).encodeToByteArray()
}
