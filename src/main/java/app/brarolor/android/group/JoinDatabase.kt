package app.brarolor.android.group

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room database of the admin's join side: the intro requests received and the anchors awaited. */
@Database(entities = [PersistedIntroRequest::class, PersistedPendingAnchor::class], version = 1, exportSchema = false)
abstract class JoinDatabase : RoomDatabase() {
    abstract fun introRequestDao(): IntroRequestDao

    abstract fun pendingAnchorDao(): PendingAnchorDao
}
