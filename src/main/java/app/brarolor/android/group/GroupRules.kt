package app.brarolor.android.group

import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * A group's rules (its invitation message, as the admin wrote it) and a joiner's agreement to them:
 * an Ed25519 signature by the joiner's sending key over [agreementMessage].
 */
object GroupRules {
    /** Line ends unified and each line's trailing spaces dropped, trimmed; blank rules are none (null). */
    fun normalized(rules: String?): String? =
        rules?.replace("\r\n", "\n")?.replace('\r', '\n')?.lines()?.joinToString("\n") { it.trimEnd() }?.trim()?.ifEmpty { null }

    /** SHA-256 of the normalized rules' UTF-8 bytes. */
    fun hash(rules: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest((normalized(rules) ?: "").toByteArray(Charsets.UTF_8))

    /** What a joiner signs to agree to [rules] in the group [groupId]. */
    fun agreementMessage(rules: String, groupId: ByteArray): ByteArray = "onym:rules:v1".toByteArray() + groupId + hash(rules)

    /** Whether [signature] is [joinerSendingPublicKey]'s agreement to [rules] in [groupId]. */
    fun isAgreement(signature: ByteArray, rules: String, groupId: ByteArray, joinerSendingPublicKey: ByteArray): Boolean = try {
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(joinerSendingPublicKey, 0))
            val message = agreementMessage(rules, groupId)
            update(message, 0, message.size)
            verifySignature(signature)
        }
    } catch (e: IllegalArgumentException) {
        false
    }
}
