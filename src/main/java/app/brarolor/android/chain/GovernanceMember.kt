package app.brarolor.android.chain

import kotlinx.serialization.Serializable

/** One member of a group's governance set: its compressed BLS key and its leaf hash. */
@Serializable
class GovernanceMember(
    val publicKeyCompressed: ByteArray,
    val leafHash: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is GovernanceMember && publicKeyCompressed.contentEquals(other.publicKeyCompressed) &&
            leafHash.contentEquals(other.leafHash)

    override fun hashCode(): Int = publicKeyCompressed.contentHashCode() * 31 + leafHash.contentHashCode()
}
