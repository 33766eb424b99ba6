/*
 * Room opens the database through createOpenHelper, with schema version 1. On first creation it
 * makes the groups table and the Room master table and records the identity hash. The invalidation
 * tracker watches that one table. The DAO is created lazily, once per database instance, and
 * clearAllTables empties the table and then compacts the file.
 */
package app.brarolor.android.group;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of {@link GroupDatabase}, in the form Room's compiler gives, beside the
 * checked-in {@link GroupDao_Impl}: it creates the groups table that the DAO's SQL reads.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDatabase_Impl extends GroupDatabase {
  // Volatile, so the unlocked first check in groupDao sees a DAO that another thread fully
  // constructed.
  private volatile GroupDao _groupDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries schema version 1. The same string is passed below as both the identity
    // hash and the legacy hash, matching the value that createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The primary key is the pair (id, ownerIdentityId), so the same group can be held by
        // several identities on one device. Columns named encrypted hold BLOBs, and the nullable
        // ones match ChatGroup's optional fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `epoch` INTEGER NOT NULL, `tierRaw` INTEGER NOT NULL, `groupTypeRaw` TEXT NOT NULL, `isPublishedOnChain` INTEGER NOT NULL, `ownerIdentityId` TEXT NOT NULL, `encryptedName` BLOB NOT NULL, `encryptedGroupSecret` BLOB NOT NULL, `encryptedMembersJson` BLOB NOT NULL, `encryptedSalt` BLOB NOT NULL, `encryptedCommitment` BLOB, `encryptedAdminPubkeyHex` BLOB, `encryptedMemberProfilesJson` BLOB, `encryptedAdminEd25519PubkeyHex` BLOB, `encryptedAvatar` BLOB, `lastReadAtMillis` INTEGER, `encryptedInvitationMessage` BLOB, PRIMARY KEY(`id`, `ownerIdentityId`))");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Records the identity hash for this schema; INSERT OR REPLACE keeps a single master row
        // on re-creation.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'onym-groups-1')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `groups`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database handle must be stored before the invalidation tracker is initialised on it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Any existing schema is accepted without comparing its columns.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "onym-groups-1", "onym-groups-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and only groups is observed.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "groups");
  }

  @Override
  public void clearAllTables() {
    // Room throws here if called on the main thread, since the delete and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `groups`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction, because SQLite refuses VACUUM inside a
      // transaction. The inTransaction check skips VACUUM when an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters come from the DAO itself, keyed by its interface.
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    }
    // Double-checked creation: the lock is taken only while the DAO is still null, so only one
    // GroupDao_Impl is made.
    synchronized (this) {
      if (_groupDao == null) {
        _groupDao = new GroupDao_Impl(this);
      }
      return _groupDao;
    }
  }
}
