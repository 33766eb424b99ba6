package app.brarolor.android.moderation

import java.util.Base64
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * What a sent message carries as its moderation proof: its sender [user] (a [keyReference]) signs
 * the message's id, time and the digest of its text, so a report can later disclose the text and
 * prove who wrote it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class MessageAuthenticityProof(
    @EncodeDefault val proofVersion: Int = 1,
    val user: String,
    val messageId: String,
    val sentAtMillis: Long,
    val contentDigest: String,
    @EncodeDefault val signature: String = "",
) {
    /** Canonical bytes of every field but the signature. */
    fun signingBytes(): ByteArray = ModerationCanonicalJson.canonicalBytes(serializer(), this, signed = false)

    /** Canonical bytes with the signature: the message carries. */
    fun wireBytes(): ByteArray = ModerationCanonicalJson.canonicalBytes(serializer(), this, signed = true)

    /** Whether [content] is the text this proof names and [user]'s key made its signature. */
    fun verifies(content: String): Boolean = runCatching {
        val key = keyBytesFromReference(user) ?: return false
        val bytes = signingBytes()
        sha256Hex(content.encodeToByteArray()) == contentDigest && Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(bytes, 0, bytes.size)
            verifySignature(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)

    companion object {
        /** The proof [wire] bytes hold, or null when they hold none. */
        fun decode(wire: ByteArray): MessageAuthenticityProof? =
            runCatching { ModerationJson.json.decodeFromString(serializer(), wire.decodeToString()) }.getOrNull()
    }
}
