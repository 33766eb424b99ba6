package app.brarolor.android.group

import java.time.Instant

/**
 * One stored intro request.
 *
 * @param id                  request id.
 * @param targetIntroPublicKey the intro key this request targeted.
 * @param payload             opaque request payload.
 * @param receivedAt          when the request was received.
 */
data class IntroRequest(
    val id: String,
    val targetIntroPublicKey: ByteArray,
    val payload: ByteArray,
    val receivedAt: Instant,
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntroRequest) return false
        // The byte arrays are compared by content; the timestamp must match exactly, to the
        // nanosecond.
        return id == other.id &&
            targetIntroPublicKey.contentEquals(other.targetIntroPublicKey) &&
            payload.contentEquals(other.payload) &&
            receivedAt == other.receivedAt
    }

    /**
     * Hashes the same four fields as equals, using content hashes for the arrays, so equal
     * requests always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + targetIntroPublicKey.contentHashCode()
        result = result * 31 + payload.contentHashCode()
        result = result * 31 + receivedAt.hashCode()
        return result
    }
}
