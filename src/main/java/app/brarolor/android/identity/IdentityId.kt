package app.brarolor.android.identity

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/** An identity's id: 32 hex characters derived from its phrase's entropy, so a re-import finds it. */
@Serializable
@JvmInline
value class IdentityId(val value: String) {
    companion object {
        fun derivedFromEntropy(entropy: ByteArray): IdentityId {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("onym:identity-id".toByteArray(Charsets.UTF_8))
            return IdentityId(digest.digest(entropy).copyOf(16).toHex())
        }
    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
