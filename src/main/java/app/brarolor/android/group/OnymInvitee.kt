package app.brarolor.android.group

/**
 * Invitee descriptor: an id, the invitee's inbox public key and a label
 * to show for it.
 */
data class OnymInvitee(
    val id: String,
    val inboxPublicKey: ByteArray,
    val displayLabel: String,
) {
    /**
     * Compares inboxPublicKey by content, since data class equality would compare the array
     * references.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is OnymInvitee &&
                id == other.id &&
                inboxPublicKey.contentEquals(other.inboxPublicKey) &&
                displayLabel == other.displayLabel)

    /**
     * Hashes the key bytes by content so equal invitees hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + inboxPublicKey.contentHashCode()
        result = 31 * result + displayLabel.hashCode()
        return result
    }
}
