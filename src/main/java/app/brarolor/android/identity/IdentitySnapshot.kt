package app.brarolor.android.identity

import kotlinx.serialization.Serializable

/** What the store keeps of an identity: its name and its phrase's entropy; every key derives from it. */
@Serializable
internal data class IdentitySnapshot(val name: String, val entropy: ByteArray?) {
    override fun equals(other: Any?): Boolean =
        other is IdentitySnapshot && name == other.name && entropy.contentEquals(other.entropy)

    override fun hashCode(): Int = name.hashCode() * 31 + entropy.contentHashCode()
}
