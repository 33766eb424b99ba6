/*
 * Holds one stored group row: plain identifiers, timestamps and flags alongside ciphertext blobs
 * for name, secret, members, salt and optional admin, profile, avatar and invitation data. A data
 * class would compare and hash its ByteArray fields by reference, so equals, hashCode and toString
 * are written out to work on byte contents instead. equals and hashCode read the same fields, so
 * equal instances always hash alike and stay usable as set members or map keys.
 */
package app.brarolor.android.group

/**
 * The nullable encrypted fields default to null, so callers may omit any blob a group lacks; null
 * and an empty array count as different values.
 */
data class PersistedGroup(
    val id: String,
    val createdAt: Long,
    val epoch: Long,
    val tierRaw: Int,
    val groupTypeRaw: String,
    val isPublishedOnChain: Boolean,
    /** The identity that owns this group. */
    val ownerIdentityId: String,
    /** Encrypted group metadata blobs. */
    val encryptedName: ByteArray,
    val encryptedGroupSecret: ByteArray,
    val encryptedMembersJson: ByteArray,
    val encryptedSalt: ByteArray,
    val encryptedCommitment: ByteArray? = null,
    val encryptedAdminPubkeyHex: ByteArray? = null,
    val encryptedMemberProfilesJson: ByteArray? = null,
    val encryptedAdminEd25519PubkeyHex: ByteArray? = null,
    val encryptedAvatar: ByteArray? = null,
    val lastReadAtMillis: Long? = null,
    /** Sealed invitation text for the chat; null when there is none. */
    val encryptedInvitationMessage: ByteArray? = null,
) {
    // Byte arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any other type, including null, is unequal.
        if (other !is PersistedGroup) return false
        // Scalar fields use ==, while array fields use contentEquals, which treats two nulls as
        // equal and a null against any array, even an empty one, as unequal; the && chain stops at
        // the first mismatch.
        return id == other.id &&
            lastReadAtMillis == other.lastReadAtMillis &&
            createdAt == other.createdAt &&
            epoch == other.epoch &&
            tierRaw == other.tierRaw &&
            groupTypeRaw == other.groupTypeRaw &&
            isPublishedOnChain == other.isPublishedOnChain &&
            ownerIdentityId == other.ownerIdentityId &&
            encryptedName.contentEquals(other.encryptedName) &&
            encryptedGroupSecret.contentEquals(other.encryptedGroupSecret) &&
            encryptedMembersJson.contentEquals(other.encryptedMembersJson) &&
            encryptedSalt.contentEquals(other.encryptedSalt) &&
            encryptedCommitment.contentEquals(other.encryptedCommitment) &&
            encryptedAdminPubkeyHex.contentEquals(other.encryptedAdminPubkeyHex) &&
            encryptedMemberProfilesJson.contentEquals(other.encryptedMemberProfilesJson) &&
            encryptedAdminEd25519PubkeyHex.contentEquals(other.encryptedAdminEd25519PubkeyHex) &&
            encryptedAvatar.contentEquals(other.encryptedAvatar) &&
            encryptedInvitationMessage.contentEquals(other.encryptedInvitationMessage)
    }

    /**
     * Folds every field into an Int with the usual multiply-by-31 step in a fixed order; Int
     * overflow wraps silently, and null fields add 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + (lastReadAtMillis?.hashCode() ?: 0)
        result = result * 31 + createdAt.hashCode()
        result = result * 31 + epoch.hashCode()
        // An Int is its own hash, so tierRaw is added directly: with result 10 and tierRaw 3 this
        // gives 10 * 31 + 3 = 313.
        result = result * 31 + tierRaw
        result = result * 31 + groupTypeRaw.hashCode()
        result = result * 31 + isPublishedOnChain.hashCode()
        result = result * 31 + ownerIdentityId.hashCode()
        result = result * 31 + encryptedName.contentHashCode()
        result = result * 31 + encryptedGroupSecret.contentHashCode()
        result = result * 31 + encryptedMembersJson.contentHashCode()
        result = result * 31 + encryptedSalt.contentHashCode()
        // contentHashCode on a null array yields 0, matching the null-equals-null rule in equals.
        result = result * 31 + encryptedCommitment.contentHashCode()
        result = result * 31 + encryptedAdminPubkeyHex.contentHashCode()
        result = result * 31 + encryptedMemberProfilesJson.contentHashCode()
        result = result * 31 + encryptedAdminEd25519PubkeyHex.contentHashCode()
        result = result * 31 + encryptedAvatar.contentHashCode()
        result = result * 31 + encryptedInvitationMessage.contentHashCode()
        return result
    }

    /**
     * contentToString prints arrays as bracketed byte lists and null arrays as the text null, so
     * the output includes the ciphertext bytes.
     */
    override fun toString(): String =
        "PersistedGroup(id=" + id + ", createdAt=" + createdAt + ", epoch=" + epoch + ", tierRaw=" + tierRaw +
            ", groupTypeRaw=" + groupTypeRaw + ", isPublishedOnChain=" + isPublishedOnChain +
            ", ownerIdentityId=" + ownerIdentityId + ", encryptedName=" + encryptedName.contentToString() +
            ", encryptedGroupSecret=" + encryptedGroupSecret.contentToString() +
            ", encryptedMembersJson=" + encryptedMembersJson.contentToString() +
            ", encryptedSalt=" + encryptedSalt.contentToString() +
            ", encryptedCommitment=" + encryptedCommitment.contentToString() +
            ", encryptedAdminPubkeyHex=" + encryptedAdminPubkeyHex.contentToString() +
            ", encryptedMemberProfilesJson=" + encryptedMemberProfilesJson.contentToString() +
            ", encryptedAdminEd25519PubkeyHex=" + encryptedAdminEd25519PubkeyHex.contentToString() +
            ", encryptedAvatar=" + encryptedAvatar.contentToString() +
            ", lastReadAtMillis=" + lastReadAtMillis +
            ", encryptedInvitationMessage=" + encryptedInvitationMessage.contentToString() + ")"
}
