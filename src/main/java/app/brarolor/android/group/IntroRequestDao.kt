package app.brarolor.android.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO for [PersistedIntroRequest].
 */
@Dao
interface IntroRequestDao {
    /**
     * ABORT makes an insert that conflicts with a stored row throw instead of overwriting it, so
     * the earlier row keeps its fields.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(row: PersistedIntroRequest)

    /** Delete by `id`. */
    @Query("DELETE FROM intro_requests WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Zero means no row holds this id.
     */
    @Query("SELECT COUNT(*) FROM intro_requests WHERE id = :id")
    suspend fun count(id: String): Int

    /**
     * Null when no row holds this id; unlike list, consumed rows are returned too.
     */
    @Query("SELECT * FROM intro_requests WHERE id = :id")
    suspend fun findById(id: String): PersistedIntroRequest?

    /** Stamp [atMillis] as `first_seen_at_millis` on the row identified
     * by [id]; the first stamp wins. */
    @Query("UPDATE intro_requests SET first_seen_at_millis = :atMillis WHERE id = :id AND first_seen_at_millis IS NULL")
    suspend fun stampFirstSeen(id: String, atMillis: Long)

    /** Every pending (non-consumed) row, oldest first by arrival
     *  (`received_at_millis` asc, then `id` asc). */
    @Query("SELECT * FROM intro_requests WHERE consumed_at_millis IS NULL ORDER BY received_at_millis ASC, id ASC")
    suspend fun list(): List<PersistedIntroRequest>

    /** Delete pending rows whose `received_at_millis` is older
     * than [cutoffMillis]; returns the number of rows removed. */
    @Query("DELETE FROM intro_requests WHERE consumed_at_millis IS NULL AND received_at_millis < :cutoffMillis")
    suspend fun deleteOlderThan(cutoffMillis: Long): Int
}
