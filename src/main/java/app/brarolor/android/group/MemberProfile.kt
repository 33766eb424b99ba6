package app.brarolor.android.group

/**
 * A group member as a thread shows them: their alias and the key they send with. It carries only
 * what naming reads until the messaging part fills it.
 */
data class MemberProfile(
    val alias: String,
    val sendingPubkey: ByteArray,
) {
    // The key is compared by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is MemberProfile && alias == other.alias && sendingPubkey.contentEquals(other.sendingPubkey)

    override fun hashCode(): Int = alias.hashCode() * 31 + sendingPubkey.contentHashCode()
}
