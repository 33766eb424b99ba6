package app.brarolor.android.moderation

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An appeal or new-holder claim for the case [caseId].
 *
 * Wire shape: `{ caseId, kind, statement, signature }`. [signature] signs
 * [signingBytes] (the submission with `signature` omitted, canonically encoded).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AppealSubmission(
    val caseId: String,
    val kind: Kind,
    val statement: String,
    /** Empty until signed; always written to the wire. */
    @EncodeDefault
    val signature: String = "",
) {
    /** `"appeal"` or `"new-holder-claim"`. */
    @Serializable
    enum class Kind {
        /**
         * These strings, not the constant names, are encoded and signed, so changing one changes
         * every signature over that kind.
         */
        @SerialName("appeal") APPEAL,
        @SerialName("new-holder-claim") NEW_HOLDER_CLAIM,
    }

    /** Canonical signing bytes — the submission with `signature` omitted. */
    fun signingBytes(): ByteArray {
        val full = ModerationJson.json.encodeToJsonElement(serializer(), this) as JsonObject
        // The filtered key must match the serialized property name; if they differ, the signature
        // would end up inside its own signed bytes.
        val unsigned = JsonObject(full.filterKeys { it != "signature" })
        return ModerationCanonicalJson.canonicalBytes(unsigned)
    }

    /** Canonical wire bytes (signature included) — the POST body. */
    fun wireBytes(): ByteArray {
        val full = ModerationJson.json.encodeToJsonElement(serializer(), this) as JsonObject
        return ModerationCanonicalJson.canonicalBytes(full)
    }
}
