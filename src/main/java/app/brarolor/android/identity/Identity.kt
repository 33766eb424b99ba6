package app.brarolor.android.identity

/**
 * A loaded identity with its keys: the Ed25519 sending key (which is also its Stellar account),
 * the X25519 inbox key, and the BLS12-381 key. Secret keys stay inside this package.
 */
class Identity internal constructor(
    val id: IdentityId,
    val name: String,
    val stellarPublicKey: ByteArray,
    val stellarAccountID: String,
    val inboxPublicKey: ByteArray,
    val blsPublicKey: ByteArray,
    internal val stellarSecretKey: ByteArray,
    internal val inboxSecretKey: ByteArray,
    internal val blsSecretKey: ByteArray,
) {
    /** The sending key is the Stellar key. */
    val sendingPublicKey: ByteArray get() = stellarPublicKey

    fun summary(): IdentitySummary = IdentitySummary(id, name, inboxPublicKey, sendingPublicKey, blsPublicKey)
}
