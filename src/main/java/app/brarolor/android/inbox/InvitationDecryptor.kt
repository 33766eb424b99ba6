package app.brarolor.android.inbox

import app.brarolor.android.identity.InvitationEnvelopeDecrypter
import kotlinx.serialization.json.Json

/**
 * Decrypts an invitation envelope and decodes the plaintext JSON into
 * an [app.brarolor.android.inbox.DecryptedInvitation].
 *
 * Unknown JSON fields are ignored.
 */
class InvitationDecryptor(
    private val envelopeDecrypter: InvitationEnvelopeDecrypter,
) {

    /**
     * Decryption and JSON errors both propagate to the caller, since nothing is caught here.
     */
    suspend fun decrypt(envelopeBytes: ByteArray, asIdentity: String): DecryptedInvitation {
        val plaintext = envelopeDecrypter.decryptInvitation(envelopeBytes, asIdentity = asIdentity)
        // Invalid UTF-8 sequences become replacement characters here rather than throwing.
        val jsonString = plaintext.toString(Charsets.UTF_8)
        return jsonFormat.decodeFromString(DecryptedInvitation.serializer(), jsonString)
    }

    private companion object {
        /**
         * Built once and shared by every instance and call.
         */
        val jsonFormat = Json { ignoreUnknownKeys = true }
    }
}
