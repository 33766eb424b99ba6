/*
 * Defines the Room row for the intro_requests table, keyed by id, with receipt timestamps, two
 * ciphertext columns and a consumed marker. equals and hashCode are written out so the ByteArray
 * columns compare and hash by content, and both read the same fields, so equal rows hash alike.
 * toString likewise prints byte contents.
 */
package app.brarolor.android.group

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One **intro-request** we've received.
 *
 * Storage is encrypted at rest (sealed target intro public key +
 * payload). [consumedAtMillis] marks a consumed row, which the pending list leaves out.
 */
@Entity(tableName = "intro_requests")
data class PersistedIntroRequest(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "received_at_millis") val receivedAtMillis: Long,
    @ColumnInfo(name = "first_seen_at_millis") val firstSeenAtMillis: Long? = null,
    @ColumnInfo(name = "encrypted_target_intro_public_key") val encryptedTargetIntroPublicKey: ByteArray,
    @ColumnInfo(name = "encrypted_payload") val encryptedPayload: ByteArray,
    @ColumnInfo(name = "consumed_at_millis") val consumedAtMillis: Long? = null,
) {
    // Byte arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PersistedIntroRequest) return false
        // Timestamps compare with ==, where a null firstSeenAtMillis equals only another null; the
        // two byte columns compare element by element.
        return id == other.id &&
            receivedAtMillis == other.receivedAtMillis &&
            firstSeenAtMillis == other.firstSeenAtMillis &&
            encryptedTargetIntroPublicKey.contentEquals(other.encryptedTargetIntroPublicKey) &&
            encryptedPayload.contentEquals(other.encryptedPayload)
    }

    /**
     * Uses the same multiply-by-31 fold over the fields equals reads; a null firstSeenAtMillis
     * adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + receivedAtMillis.hashCode()
        result = result * 31 + (firstSeenAtMillis?.hashCode() ?: 0)
        result = result * 31 + encryptedTargetIntroPublicKey.contentHashCode()
        result = result * 31 + encryptedPayload.contentHashCode()
        return result
    }

    /**
     * The ciphertext bytes appear in full in the output.
     */
    override fun toString(): String =
        "PersistedIntroRequest(id=" + id + ", receivedAtMillis=" + receivedAtMillis +
            ", firstSeenAtMillis=" + firstSeenAtMillis +
            ", encryptedTargetIntroPublicKey=" + encryptedTargetIntroPublicKey.contentToString() +
            ", encryptedPayload=" + encryptedPayload.contentToString() + ")"
}
