package app.brarolor.android.identity

/** Opens an invitation envelope sealed to an identity's inbox key. */
interface InvitationEnvelopeDecrypter {
    /** The plaintext of [envelopeBytes], opened as the identity [asIdentity] (its id's value). */
    suspend fun decryptInvitation(envelopeBytes: ByteArray, asIdentity: String): ByteArray
}
