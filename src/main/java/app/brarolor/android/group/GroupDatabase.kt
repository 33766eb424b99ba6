package app.brarolor.android.group

import androidx.room.RoomDatabase

/**
 * Room database of the groups table. Its DAO ([GroupDao_Impl]) is checked in, so this class
 * carries no `@Database` for kapt; [GroupDatabase_Impl] beside it opens the table.
 */
abstract class GroupDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
}
