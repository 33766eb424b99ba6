package app.brarolor.android.identity

/** Why an invitation could not be sealed. */
sealed class InvitationSealError(message: String) : Exception(message) {
    /** The recipient's inbox key is not a 32-byte X25519 key. */
    class InvalidRecipientPublicKey(reason: String) : InvitationSealError("invalid recipient key: $reason")

    /** No identity to seal as. */
    object IdentityNotLoaded : InvitationSealError("identity not loaded")
}
