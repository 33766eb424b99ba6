/*
 * Builds a version-1 pending_chats table by hand with raw SQL, then opens the same file through
 * Room with only MIGRATION_1_2 registered. It checks that the old row keeps its values, that the
 * joiner-label column is null, and that the column can be written. The raw table and its user
 * version must be in place before Room opens the file, so Room sees version 1 and takes the
 * migration path.
 */
package app.brarolor.android.inbox

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** A version-1 pending-chat database opens at version 2 through MIGRATION_1_2, its rows kept with no joiner label. */
@RunWith(AndroidJUnit4::class)
class PendingChatMigrationTest {
    @Test
    fun aVersionOneRowSurvivesWithNoJoinerLabel() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.openOrCreateDatabase("pending_v1.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL(
                "CREATE TABLE pending_chats (id TEXT NOT NULL, ownerIdentityID TEXT NOT NULL, ownerPublicKey BLOB, " +
                    "encryptedGroupName BLOB NOT NULL, encryptedInviterAlias BLOB NOT NULL, encryptedInvitationMessage BLOB NOT NULL, " +
                    "receivedAtMillis INTEGER NOT NULL, replyKey BLOB, status TEXT, failureMessage TEXT, encryptedRules BLOB, PRIMARY KEY(id))",
            )
            db.execSQL(
                "INSERT INTO pending_chats VALUES ('ab:u1', 'u1', x'01', x'02', x'03', x'04', 5, NULL, 'WAITING', NULL, x'06')",
            )
            // Setting the user version to 1 is what lets Room choose MIGRATION_1_2 on open;
            // without it the file would stay at version 0 and the migration path would not be
            // taken.
            db.version = 1
        }
        val database = Room.databaseBuilder(context, PendingChatDatabase::class.java, "pending_v1.db")
            .addMigrations(PendingChatDatabaseMigrations.MIGRATION_1_2).build()
        val row = database.pendingChatDao().list().single()
        assertEquals("ab:u1", row.id)
        assertEquals("WAITING", row.status)
        assertArrayEquals(byteArrayOf(6), row.encryptedRules)
        // The version-1 row has no value for the joiner label, so the migration leaves it null;
        // setting it next proves the new column is writable.
        assertNull(row.encryptedJoinerLabel)
        database.pendingChatDao().setJoinerLabel("ab:u1", byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), database.pendingChatDao().list().single().encryptedJoinerLabel)
        database.close()
    }
}
