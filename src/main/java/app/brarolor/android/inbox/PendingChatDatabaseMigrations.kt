/*
 * Migrates the pending chat schema from version 1 to 2 by adding a nullable encryptedJoinerLabel
 * BLOB column; existing rows get null.
 */
package app.brarolor.android.inbox

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object PendingChatDatabaseMigrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE pending_chats ADD COLUMN encryptedJoinerLabel BLOB")
        }
    }
}
