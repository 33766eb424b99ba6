package app.brarolor.android.moderation

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The user's consent to be moderated by [authority] under the manifest whose digest is
 * [manifestDigest]. [signature] is the user's signature over [signingBytes].
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ModerationMandate(
    @EncodeDefault val mandateVersion: Int = 1,
    val user: String,
    val authority: String,
    val manifestDigest: String,
    val issuedAt: String,
    @EncodeDefault val signature: String = "",
) {
    /** Canonical bytes of every field but the signature. */
    fun signingBytes(): ByteArray = ModerationCanonicalJson.canonicalBytes(serializer(), this, signed = false)

    /** Canonical bytes with the signature: what goes on the wire. */
    fun wireBytes(): ByteArray = ModerationCanonicalJson.canonicalBytes(serializer(), this, signed = true)
}
