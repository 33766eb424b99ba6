package app.brarolor.android.inbox

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database for pending chats. Version 2 adds the row's optional
 * joiner label.
 */
@Database(
    entities = [PersistedPendingChat::class],
    version = 2,
    exportSchema = true,
)
/**
 * Opening a version 1 file needs MIGRATION_1_2 registered on the builder.
 */
abstract class PendingChatDatabase : RoomDatabase() {
    abstract fun pendingChatDao(): PendingChatDao
}
