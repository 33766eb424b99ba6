/*
 * These are suspend calls on one table whose rows are keyed by group id and owner identity
 * together. The Int results are row counts, so 0 means no row matched that pair.
 */
package app.brarolor.android.group

/** The groups table, one row per (group, owner identity); implemented by the checked-in [GroupDao_Impl]. */
interface GroupDao {
    suspend fun insert(record: PersistedGroup)

    suspend fun update(record: PersistedGroup)

    /**
     * This variant stores the encrypted commitment along with the published flag;
     * markPublishedFlagOnly sets the flag alone.
     */
    suspend fun markPublishedWithCommitment(id: String, ownerIdentityId: String, encryptedCommitment: ByteArray): Int

    suspend fun markPublishedFlagOnly(id: String, ownerIdentityId: String): Int

    suspend fun markRead(id: String, ownerIdentityId: String, lastReadAtMillis: Long): Int

    suspend fun delete(id: String, ownerIdentityId: String): Int

    suspend fun deleteForOwner(ownerIdentityId: String): Int

    suspend fun list(): List<PersistedGroup>

    suspend fun listForOwner(ownerIdentityId: String): List<PersistedGroup>

    suspend fun findByIdAndOwner(id: String, ownerIdentityId: String): PersistedGroup?
}
