/*
 * Room access to persisted pending anchors, keyed by the group id in hex and the owner identity
 * id.
 */
package app.brarolor.android.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingAnchorDao {
    /**
     * Returns matching rows oldest first, or an empty list when none match.
     */
    @Query("SELECT * FROM pending_anchors WHERE groupIdHex = :groupIdHex AND ownerIdentityId = :ownerIdentityId ORDER BY createdAtMillis ASC")
    suspend fun pending(groupIdHex: String, ownerIdentityId: String): List<PersistedPendingAnchor>

    @Insert
    suspend fun insert(row: PersistedPendingAnchor)

    /**
     * Deletes every row whose epochOld is at or below throughEpoch, so one call clears all older
     * epochs as well.
     */
    @Query("DELETE FROM pending_anchors WHERE groupIdHex = :groupIdHex AND ownerIdentityId = :ownerIdentityId AND epochOld <= :throughEpoch")
    suspend fun clearThrough(groupIdHex: String, ownerIdentityId: String, throughEpoch: Long)
}
