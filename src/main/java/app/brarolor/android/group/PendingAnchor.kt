/*
 * Describes one queued anchor for a group and owner identity at an old epoch, along with the
 * joiner's key, leaf hash, new salt and creation time. Equality and hashing are overridden so that
 * the four byte arrays compare by content, not by reference.
 */
package app.brarolor.android.group

/**
 * Pending anchor entry for a group and its owner identity at [epochOld].
 */
data class PendingAnchor(
    val groupId: ByteArray,
    val ownerIdentityId: String,
    val epochOld: ULong,
    val joinerPublicKey: ByteArray,
    val joinerLeafHash: ByteArray,
    val saltNew: ByteArray,
    val createdAtMillis: Long,
) {
    /**
     * Uses contentEquals on every array field, because the generated data class equality would
     * compare arrays by identity.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is PendingAnchor &&
                groupId.contentEquals(other.groupId) &&
                ownerIdentityId == other.ownerIdentityId &&
                epochOld == other.epochOld &&
                joinerPublicKey.contentEquals(other.joinerPublicKey) &&
                joinerLeafHash.contentEquals(other.joinerLeafHash) &&
                saltNew.contentEquals(other.saltNew) &&
                createdAtMillis == other.createdAtMillis)

    override fun hashCode(): Int {
        // Folds the fields in declaration order with multiplier 31, matching equals so that equal
        // entries hash alike.
        var result = groupId.contentHashCode()
        result = 31 * result + ownerIdentityId.hashCode()
        result = 31 * result + epochOld.hashCode()
        result = 31 * result + joinerPublicKey.contentHashCode()
        result = 31 * result + joinerLeafHash.contentHashCode()
        result = 31 * result + saltNew.contentHashCode()
        result = 31 * result + createdAtMillis.hashCode()
        return result
    }
}
