/*
 * Room database holding the single messages table and handing out its MessageDao.
 */
package app.brarolor.android.chats

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database backing the message table.
 */
@Database(
    entities = [PersistedMessage::class],
    version = 1,
    exportSchema = false,
)
abstract class MessageDatabase : RoomDatabase() {
    /**
     * Room generates this accessor's implementation.
     */
    abstract fun messageDao(): MessageDao
}
