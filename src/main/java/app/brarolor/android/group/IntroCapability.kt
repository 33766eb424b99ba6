package app.brarolor.android.group

import android.net.Uri
import java.util.Base64

/**
 * What an invite link carries: the group's intro public key (X25519, 32 bytes), to which a join
 * request is sealed and whose inbox it is sent to, and the group's name for the confirm screen.
 * The link reads `onym://join?k=<key, base64url>&n=<name>`.
 */
class IntroCapability(
    val introPublicKey: ByteArray,
    val groupName: String?,
) {
    /** The invite link. */
    fun encode(): String {
        val builder = Uri.Builder().scheme(SCHEME).authority(HOST)
            .appendQueryParameter("k", Base64.getUrlEncoder().withoutPadding().encodeToString(introPublicKey))
        groupName?.let { builder.appendQueryParameter("n", it) }
        return builder.build().toString()
    }

    override fun equals(other: Any?): Boolean =
        other is IntroCapability && introPublicKey.contentEquals(other.introPublicKey) && groupName == other.groupName

    override fun hashCode(): Int = introPublicKey.contentHashCode() * 31 + groupName.hashCode()

    companion object {
        const val SCHEME = "onym"
        const val HOST = "join"
        private const val KEY_BYTES = 32

        /** Reads an invite link back; anything else throws [InvalidIntroCapability]. */
        fun decode(link: String): IntroCapability {
            val uri = Uri.parse(link.trim())
            if (uri.scheme != SCHEME || uri.host != HOST) throw InvalidIntroCapability("not an onym invite link")
            val encodedKey = uri.getQueryParameter("k") ?: throw InvalidIntroCapability("the link has no intro key")
            val key = try {
                Base64.getUrlDecoder().decode(encodedKey)
            } catch (e: IllegalArgumentException) {
                throw InvalidIntroCapability("the intro key is not base64url", e)
            }
            if (key.size != KEY_BYTES) throw InvalidIntroCapability("the intro key is not $KEY_BYTES bytes")
            return IntroCapability(key, uri.getQueryParameter("n")?.takeIf { it.isNotBlank() })
        }
    }
}
