package app.brarolor.android.group

/**
 * A group adopted as a 1:1 anchor, together with the joiner's public key.
 */
public data class AdoptedAnchor(
    val group: ChatGroup,
    val joinerPublicKey: ByteArray,
) {
    // The key is compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        this === other || other is AdoptedAnchor &&
            group == other.group &&
            joinerPublicKey.contentEquals(other.joinerPublicKey)

    /**
     * Hashes the key by content, so anchors that compare equal also produce the same hash.
     */
    override fun hashCode(): Int = group.hashCode() * 31 + joinerPublicKey.contentHashCode()
}
