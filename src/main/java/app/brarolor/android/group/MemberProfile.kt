package app.brarolor.android.group

/**
 * A group member as a thread shows them: the name shown and the key they send with. It carries
 * only what naming reads until the messaging part fills it.
 */
data class MemberProfile(
    val displayName: String,
    val sendingPubkey: ByteArray,
) {
    // The key is compared by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is MemberProfile && displayName == other.displayName && sendingPubkey.contentEquals(other.sendingPubkey)

    override fun hashCode(): Int = displayName.hashCode() * 31 + sendingPubkey.contentHashCode()
}
