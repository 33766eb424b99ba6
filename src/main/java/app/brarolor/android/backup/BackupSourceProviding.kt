package app.brarolor.android.backup

/**
 * The app-boundary data exporter: flattens the device's per-domain stores into the plain domain
 * types the composer wraps in an envelope.
 */
interface BackupSourceProviding {
    /**
     * Messages are not part of this call; they are fetched separately for each group and owning
     * identity.
     */
    suspend fun groups(): List<BackupGroupRecord>

    /** Messages for one group of one owning identity. */
    suspend fun messages(groupId: String, ownerIdentityId: String): List<BackupMessageRecord>

    suspend fun consents(): List<BackupConsentRecord>

    suspend fun invitations(): List<BackupInvitationRecord>

    /** The local availability of the blob ciphertext with this content hash. */
    suspend fun blobCiphertext(sha256: String): BackupBlobAvailability

    /** How many identities to export. */
    suspend fun identityCount(): Int
}
