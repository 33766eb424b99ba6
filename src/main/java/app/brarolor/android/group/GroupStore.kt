/*
 * Declares a suspending storage contract for ChatGroup records, where deleting, publishing and
 * read-marking address one group by its id together with an owner identity id.
 */
package app.brarolor.android.group

interface GroupStore {
    suspend fun list(): List<ChatGroup>
    suspend fun listForOwner(ownerIdentityId: String): List<ChatGroup>
    suspend fun insertOrUpdate(group: ChatGroup): Boolean
    suspend fun delete(id: String, ownerIdentityId: String)
    suspend fun deleteForOwner(ownerIdentityId: String): Int
    suspend fun markPublished(id: String, ownerIdentityId: String, commitment: ByteArray)
    suspend fun markRead(id: String, ownerIdentityId: String, lastReadAtMillis: Long)
}
