/*
 * Room data-access interface for the messages table. Every query statement except deleteAll and
 * the row count filters on ownerIdentityId, so reads, status changes and deletes for one identity
 * never touch another identity's rows. Read queries order by timestampSeconds, and update and
 * delete queries return the number of rows they affected.
 */
package app.brarolor.android.chats

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * With REPLACE, a row that conflicts on a unique or primary key replaces the stored row
     * instead of failing the insert; Room returns the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: PersistedMessage): Long

    @Query(
        "SELECT * FROM messages WHERE ownerIdentityId = :ownerIdentityId AND groupIdHex = :groupId " +
            "ORDER BY timestampSeconds ASC",
    )
    /**
     * Ascending timestamps put the oldest message first; an owner with no rows in the group gets
     * an empty list.
     */
    suspend fun listForOwnerAndGroup(
        ownerIdentityId: String,
        groupId: String,
    ): List<PersistedMessage>

    @Query(
        "SELECT * FROM messages WHERE ownerIdentityId = :ownerIdentityId " +
            "ORDER BY timestampSeconds ASC",
    )
    /**
     * Same ordering as the per-group list, but spans every group of the owner.
     */
    suspend fun listForOwner(ownerIdentityId: String): List<PersistedMessage>

    @Query(
        "SELECT * FROM messages WHERE id = :id AND ownerIdentityId = :ownerIdentityId LIMIT 1",
    )
    /**
     * Returns null both when the id is absent and when it exists only under another owner.
     */
    suspend fun findByIdAndOwner(
        id: String,
        ownerIdentityId: String,
    ): PersistedMessage?

    @Query(
        "SELECT * FROM messages WHERE ownerIdentityId = :ownerIdentityId AND groupIdHex = :groupId " +
            "ORDER BY timestampSeconds DESC LIMIT 1",
    )
    /**
     * Descending order plus LIMIT 1 picks the newest row; when rows share the top timestamp, SQL
     * leaves the choice among them unspecified.
     */
    suspend fun latestForOwnerAndGroup(
        ownerIdentityId: String,
        groupId: String,
    ): PersistedMessage?

    /**
     * Delivery-state update keyed on (owner, id). Returns rows affected.
     */
    @Query(
        "UPDATE messages SET statusRaw = :statusRaw " +
            "WHERE id = :id AND ownerIdentityId = :ownerIdentityId",
    )
    suspend fun updateStatus(
        id: String,
        ownerIdentityId: String,
        statusRaw: String,
    ): Int

    /** [updateStatus] only while the row's status is [fromRaw]; returns rows affected. */
    @Query(
        "UPDATE messages SET statusRaw = :statusRaw " +
            "WHERE id = :id AND ownerIdentityId = :ownerIdentityId AND statusRaw = :fromRaw",
    )
    /**
     * Works as a compare-and-set: if the status already moved on, for example to DELIVERED while a
     * PENDING to SENT change was queued, the WHERE no longer matches and 0 comes back.
     */
    suspend fun updateStatusFrom(
        id: String,
        ownerIdentityId: String,
        fromRaw: String,
        statusRaw: String,
    ): Int

    @Query(
        "DELETE FROM messages WHERE id = :id AND ownerIdentityId = :ownerIdentityId",
    )
    suspend fun deleteByIdAndOwner(
        id: String,
        ownerIdentityId: String,
    ): Int

    @Query(
        "DELETE FROM messages WHERE ownerIdentityId = :ownerIdentityId AND groupIdHex = :groupId",
    )
    /**
     * Takes groupId before ownerIdentityId, unlike listForOwnerAndGroup, so positional callers
     * must mind the order; the SQL binds by name.
     */
    suspend fun deleteForGroup(
        groupId: String,
        ownerIdentityId: String,
    ): Int

    @Query("DELETE FROM messages WHERE ownerIdentityId = :ownerIdentityId")
    suspend fun deleteForOwner(ownerIdentityId: String): Int

    /**
     * Unlike every other delete here, this one ignores the owner and clears all identities' rows.
     */
    @Query("DELETE FROM messages")
    suspend fun deleteAll(): Int

    /** Row count, re-emitted by Room whenever the messages table changes. */
    @Query("SELECT COUNT(*) FROM messages")
    fun observeMessageChangeToken(): Flow<Int>

    /**
     * Incoming messages in [groupId] (owner-scoped) newer than
     * [sinceMillis].
     */
    @Query(
        "SELECT COUNT(*) FROM messages " +
            "WHERE ownerIdentityId = :ownerIdentityId AND groupIdHex = :groupId " +
            "AND directionRaw = 'incoming' AND timestampSeconds > :sinceMillis",
    )
    /**
     * Counts only rows whose directionRaw is 'incoming', and uses a strict comparison, so a row
     * whose timestamp equals sinceMillis is not counted.
     */
    suspend fun unreadCount(
        ownerIdentityId: String,
        groupId: String,
        sinceMillis: Long,
    ): Int
}
