/*
 * Holds an identity's id, name and three public keys, and compares the key arrays by content so
 * that copies of the same keys count as equal.
 */
package app.brarolor.android.identity

/** An identity as lists show it: its name and public keys. */
class IdentitySummary(
    val id: IdentityId,
    val name: String,
    val inboxPublicKey: ByteArray,
    val sendingPublicKey: ByteArray,
    val blsPublicKey: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is IdentitySummary && id == other.id && name == other.name &&
            inboxPublicKey.contentEquals(other.inboxPublicKey) &&
            sendingPublicKey.contentEquals(other.sendingPublicKey) &&
            blsPublicKey.contentEquals(other.blsPublicKey)

    /**
     * Only id and name feed the hash, which stays consistent with equals because equal summaries
     * always share both.
     */
    override fun hashCode(): Int = id.hashCode() * 31 + name.hashCode()
}
