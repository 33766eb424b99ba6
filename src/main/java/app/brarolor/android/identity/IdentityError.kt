package app.brarolor.android.identity

/** Why an identity operation failed. */
sealed class IdentityError(message: String) : Exception(message) {
    /** The phrase is not a valid 12- or 24-word BIP-39 phrase. */
    object InvalidMnemonic : IdentityError("invalid recovery phrase")

    /** No identity is loaded, or the one named has no stored record. */
    object IdentityNotLoaded : IdentityError("identity not loaded")

    /** The identity has no recovery phrase to derive from. */
    object NoRecoveryPhrase : IdentityError("no recovery phrase")

    /** [info] is outside [IdentityRepository.allowedSeedScopedInfoPrefixes]. */
    class SeedScopeNotPermitted(val info: String) : IdentityError("seed scope not permitted: $info")
}
