/*
 * Room data-access interface for the pending_chats table. It reads rows newest first, inserts
 * without overwriting, and updates or deletes by id or by owner. Each update writes only its named
 * columns, so a stored row is changed piece by piece.
 */
package app.brarolor.android.inbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingChatDao {

    /**
     * Sorted by receivedAtMillis descending, so the latest offer comes first; refreshOffer can
     * reorder a row by rewriting that timestamp.
     */
    @Query("SELECT * FROM pending_chats ORDER BY receivedAtMillis DESC")
    suspend fun list(): List<PersistedPendingChat>

    @Query("SELECT COUNT(*) FROM pending_chats WHERE id = :id")
    suspend fun count(id: String): Int

    /**
     * Inserts the row only if no row with the same `id` exists;
     * duplicates are ignored rather than upserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: PersistedPendingChat)

    @Query(
        "UPDATE pending_chats SET " +
            "ownerPublicKey = :introPublicKey, " +
            "encryptedGroupName = :groupName, " +
            "encryptedInviterAlias = :inviterAlias, " +
            "encryptedInvitationMessage = :invitationMessage, " +
            "receivedAtMillis = :receivedAtMillis " +
            "WHERE id = :id"
    )
    /**
     * Rewrites the offer fields and timestamp in place while leaving replyKey, status, joiner
     * label and rules as they were; the public key may be null here.
     */
    suspend fun refreshOffer(
        id: String,
        introPublicKey: ByteArray?,
        groupName: ByteArray,
        inviterAlias: ByteArray,
        invitationMessage: ByteArray,
        receivedAtMillis: Long,
    )

    @Query("UPDATE pending_chats SET replyKey = :introPublicKey WHERE id = :id")
    suspend fun refreshReplyKey(id: String, introPublicKey: ByteArray)

    @Query(
        "UPDATE pending_chats SET status = :statusRaw, " +
            "failureMessage = :failureRaw WHERE id = :id"
    )
    /**
     * Both values are written as given, so a null failureRaw clears any earlier failure message.
     */
    suspend fun setStatus(id: String, statusRaw: String?, failureRaw: String?)

    @Query("UPDATE pending_chats SET encryptedJoinerLabel = :label WHERE id = :id")
    suspend fun setJoinerLabel(id: String, label: ByteArray?)

    @Query("UPDATE pending_chats SET encryptedRules = :rules WHERE id = :id")
    suspend fun setRules(id: String, rules: ByteArray?)

    @Query("DELETE FROM pending_chats WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * An empty set matches no rows and deletes nothing.
     */
    @Query("DELETE FROM pending_chats WHERE id IN (:ids)")
    suspend fun deleteForIds(ids: Set<String>)

    @Query("DELETE FROM pending_chats WHERE ownerIdentityID = :ownerIdentityId")
    suspend fun deleteOwner(ownerIdentityId: String)
}
