package app.brarolor.android.chain

import app.brarolor.android.foundation.Base64ByteArraySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for a group's history query.
 *
 * `group_id` is written as Base64 through [Base64ByteArraySerializer].
 * `max_entries` has no default, so it is always present in the
 * serialised form.
 */
@Serializable
internal data class GetHistoryPayload(
    @SerialName("group_id")
    @Serializable(with = Base64ByteArraySerializer::class)
    val groupId: ByteArray,
    @SerialName("max_entries")
    val maxEntries: UInt,
) {
    // Compare and hash the id by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetHistoryPayload) return false
        return groupId.contentEquals(other.groupId) && maxEntries == other.maxEntries
    }

    /**
     * Hashes the same two fields that equals compares, by content. Two payloads with equal id
     * bytes and equal maxEntries therefore always share a hash code, whatever their array
     * references.
     */
    override fun hashCode(): Int = groupId.contentHashCode() * 31 + maxEntries.hashCode()
}
