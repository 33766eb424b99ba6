/*
 * Stores, changes, deletes and reads group rows in the SQLite table `groups` through Room, as
 * suspend functions that return Object and finish through the given Continuation. The constructor
 * builds the fixed SQL once: an insert adapter, an update adapter and five shared single-statement
 * writers, which every later call reuses. Each write runs inside a transaction and completes
 * either with Unit or with the count of rows it changed. The update, mark and single-group delete
 * statements match on both id and ownerIdentityId, so a group is only reached through the identity
 * stored as its owner, while `list` reads the rows of every owner. The three readers map each
 * cursor row into a PersistedGroup in the same column order the insert binds, turning the stored
 * 0/1 flag into a boolean and SQL NULL into Java null for the seven optional columns.
 */
package app.brarolor.android.group;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements GroupDao against one RoomDatabase; all SQL strings are fixed at construction and
 * reused by every call on this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  // Database every statement, cursor and transaction here runs against; the adapters and shared
  // statements below are built on this same instance, so a transaction begun through it covers
  // their writes.
  private final RoomDatabase __db;

  // Writes a full new row; with INSERT OR ABORT, a clash on a unique or primary key makes the call
  // fail with an exception and leaves the existing row in place.
  private final EntityInsertionAdapter<PersistedGroup> __insertionAdapterOfPersistedGroup;

  // Rewrites every column of the row whose id and ownerIdentityId both match the passed entity.
  private final EntityDeletionOrUpdateAdapter<PersistedGroup> __updateAdapterOfPersistedGroup;

  // Each SharedSQLiteStatement hands out a compiled statement through acquire and takes it back
  // through release, so its placeholders must be rebound on every call before execution.
  private final SharedSQLiteStatement __preparedStmtOfMarkPublishedWithCommitment;

  private final SharedSQLiteStatement __preparedStmtOfMarkPublishedFlagOnly;

  private final SharedSQLiteStatement __preparedStmtOfMarkRead;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForOwner;

  // Only builds the adapters and statements; no SQL runs until one of the methods below is called.
  public GroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPersistedGroup = new EntityInsertionAdapter<PersistedGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 18 column names and the 18 placeholders are positional: bind must fill index n with
        // the nth column listed here, so adding or reordering a column means changing this string,
        // both bind methods and the three readers together.
        return "INSERT OR ABORT INTO `groups` (`id`,`createdAt`,`epoch`,`tierRaw`,`groupTypeRaw`,`isPublishedOnChain`,`ownerIdentityId`,`encryptedName`,`encryptedGroupSecret`,`encryptedMembersJson`,`encryptedSalt`,`encryptedCommitment`,`encryptedAdminPubkeyHex`,`encryptedMemberProfilesJson`,`encryptedAdminEd25519PubkeyHex`,`encryptedAvatar`,`lastReadAtMillis`,`encryptedInvitationMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PersistedGroup entity) {
        // Indices 1 to 11 are bound without a null check, so these getters must return non-null
        // values; only indices 12 to 18 test for null first.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getCreatedAt());
        statement.bindLong(3, entity.getEpoch());
        statement.bindLong(4, entity.getTierRaw());
        statement.bindString(5, entity.getGroupTypeRaw());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // readers turn any nonzero value back into true.
        final int _tmp = entity.isPublishedOnChain() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getOwnerIdentityId());
        statement.bindBlob(8, entity.getEncryptedName());
        statement.bindBlob(9, entity.getEncryptedGroupSecret());
        statement.bindBlob(10, entity.getEncryptedMembersJson());
        statement.bindBlob(11, entity.getEncryptedSalt());
        // From index 12 onward each column is optional: a null field is bound as SQL NULL rather
        // than passed to bindBlob.
        if (entity.getEncryptedCommitment() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getEncryptedCommitment());
        }
        if (entity.getEncryptedAdminPubkeyHex() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getEncryptedAdminPubkeyHex());
        }
        if (entity.getEncryptedMemberProfilesJson() == null) {
          statement.bindNull(14);
        } else {
          statement.bindBlob(14, entity.getEncryptedMemberProfilesJson());
        }
        if (entity.getEncryptedAdminEd25519PubkeyHex() == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, entity.getEncryptedAdminEd25519PubkeyHex());
        }
        if (entity.getEncryptedAvatar() == null) {
          statement.bindNull(16);
        } else {
          statement.bindBlob(16, entity.getEncryptedAvatar());
        }
        // lastReadAtMillis is a boxed Long; the null check comes first because unboxing a null for
        // bindLong would throw a NullPointerException.
        if (entity.getLastReadAtMillis() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getLastReadAtMillis());
        }
        if (entity.getEncryptedInvitationMessage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindBlob(18, entity.getEncryptedInvitationMessage());
        }
      }
    };
    // Updates are keyed on the pair (id, ownerIdentityId), not on id alone.
    this.__updateAdapterOfPersistedGroup = new EntityDeletionOrUpdateAdapter<PersistedGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list rewrites id and ownerIdentityId too, but with the same values the WHERE
        // clause matches on, so the row keeps its key; a record whose id and owner match no row
        // changes nothing and raises no error.
        return "UPDATE OR ABORT `groups` SET `id` = ?,`createdAt` = ?,`epoch` = ?,`tierRaw` = ?,`groupTypeRaw` = ?,`isPublishedOnChain` = ?,`ownerIdentityId` = ?,`encryptedName` = ?,`encryptedGroupSecret` = ?,`encryptedMembersJson` = ?,`encryptedSalt` = ?,`encryptedCommitment` = ?,`encryptedAdminPubkeyHex` = ?,`encryptedMemberProfilesJson` = ?,`encryptedAdminEd25519PubkeyHex` = ?,`encryptedAvatar` = ?,`lastReadAtMillis` = ?,`encryptedInvitationMessage` = ? WHERE `id` = ? AND `ownerIdentityId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PersistedGroup entity) {
        // Indices 1 to 18 mirror the insert binding exactly, including the NULL handling for the
        // optional columns.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getCreatedAt());
        statement.bindLong(3, entity.getEpoch());
        statement.bindLong(4, entity.getTierRaw());
        statement.bindString(5, entity.getGroupTypeRaw());
        final int _tmp = entity.isPublishedOnChain() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getOwnerIdentityId());
        statement.bindBlob(8, entity.getEncryptedName());
        statement.bindBlob(9, entity.getEncryptedGroupSecret());
        statement.bindBlob(10, entity.getEncryptedMembersJson());
        statement.bindBlob(11, entity.getEncryptedSalt());
        if (entity.getEncryptedCommitment() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getEncryptedCommitment());
        }
        if (entity.getEncryptedAdminPubkeyHex() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getEncryptedAdminPubkeyHex());
        }
        if (entity.getEncryptedMemberProfilesJson() == null) {
          statement.bindNull(14);
        } else {
          statement.bindBlob(14, entity.getEncryptedMemberProfilesJson());
        }
        if (entity.getEncryptedAdminEd25519PubkeyHex() == null) {
          statement.bindNull(15);
        } else {
          statement.bindBlob(15, entity.getEncryptedAdminEd25519PubkeyHex());
        }
        if (entity.getEncryptedAvatar() == null) {
          statement.bindNull(16);
        } else {
          statement.bindBlob(16, entity.getEncryptedAvatar());
        }
        if (entity.getLastReadAtMillis() == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, entity.getLastReadAtMillis());
        }
        if (entity.getEncryptedInvitationMessage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindBlob(18, entity.getEncryptedInvitationMessage());
        }
        // Indices 19 and 20 fill the WHERE clause from the same entity as indices 1 and 7, so
        // update cannot move a row to another id or owner.
        statement.bindString(19, entity.getId());
        statement.bindString(20, entity.getOwnerIdentityId());
      }
    };
    // Sets the flag and stores the commitment in one statement, so the change to both columns is a
    // single write.
    this.__preparedStmtOfMarkPublishedWithCommitment = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE groups SET isPublishedOnChain = 1, encryptedCommitment = ? WHERE id = ? AND ownerIdentityId = ?";
        return _query;
      }
    };
    // Sets the flag only and leaves encryptedCommitment as it was, including NULL.
    this.__preparedStmtOfMarkPublishedFlagOnly = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE groups SET isPublishedOnChain = 1 WHERE id = ? AND ownerIdentityId = ?";
        return _query;
      }
    };
    // Overwrites lastReadAtMillis with the passed value without comparing it to the stored one, so
    // whichever call runs last wins.
    this.__preparedStmtOfMarkRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE groups SET lastReadAtMillis = ? WHERE id = ? AND ownerIdentityId = ?";
        return _query;
      }
    };
    // Removes at most the rows that have this id under this owner; a matching id stored under
    // another owner stays.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM groups WHERE id = ? AND ownerIdentityId = ?";
        return _query;
      }
    };
    // Removes every group of one owner in one statement; for an owner with five groups the call
    // completes with 5.
    this.__preparedStmtOfDeleteForOwner = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM groups WHERE ownerIdentityId = ?";
        return _query;
      }
    };
  }

  // Suspends until the row is written; CoroutinesRoom.execute with inTransaction true runs the
  // Callable away from the caller and resumes the Continuation with Unit or with the exception the
  // insert threw.
  @Override
  public Object insert(@NonNull final PersistedGroup record,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns; if it throws, endTransaction
        // in finally rolls back and the exception goes to the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPersistedGroup.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Completes with Unit; rows are matched by id and owner as described for the update adapter.
  @Override
  public Object update(@NonNull final PersistedGroup record,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The row count from handle is discarded, so the method completes the same way whether
          // or not a row matched.
          __updateAdapterOfPersistedGroup.handle(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Completes with the number of rows changed, which is 0 when no group has this id under this
  // owner.
  @Override
  public Object markPublishedWithCommitment(@NonNull final String id,
      @NonNull final String ownerIdentityId, @NonNull final byte[] encryptedCommitment,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The statement is acquired before the transaction and given back in the outer finally, so
        // it returns to the shared slot even when the update or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPublishedWithCommitment.acquire();
        int _argIndex = 1;
        // Bind order follows the placeholder order in the SQL: the commitment blob is the first ?
        // in SET, then id and owner in WHERE; swapping them would bind the commitment bytes to the
        // id test.
        _stmt.bindBlob(_argIndex, encryptedCommitment);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, ownerIdentityId);
        try {
          // The transaction opens after binding and closes before release, so the statement is
          // never released while its write is still uncommitted.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows the UPDATE touched, boxed into the Integer
            // result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkPublishedWithCommitment.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same flow as markPublishedWithCommitment with two placeholders, id then owner; completes with
  // 0 when nothing matched.
  @Override
  public Object markPublishedFlagOnly(@NonNull final String id,
      @NonNull final String ownerIdentityId, @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPublishedFlagOnly.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        _argIndex = 2;
        _stmt.bindString(_argIndex, ownerIdentityId);
        try {
          __db.beginTransaction();
          try {
            // A second call on an already published row still counts it, since the WHERE clause
            // does not test the flag.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkPublishedFlagOnly.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores the given time for one owned group; the long is the first placeholder, before id and
  // owner, and the result is the count of rows changed.
  @Override
  public Object markRead(@NonNull final String id, @NonNull final String ownerIdentityId,
      final long lastReadAtMillis, @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRead.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, lastReadAtMillis);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        _argIndex = 3;
        _stmt.bindString(_argIndex, ownerIdentityId);
        try {
          __db.beginTransaction();
          try {
            // When no row matches id and owner, no row changes and the call completes with 0
            // rather than failing.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkRead.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the group only if ownerIdentityId also matches, completing with the number of rows
  // removed; a call naming another owner's group completes with 0 and leaves it in place.
  @Override
  public Object delete(@NonNull final String id, @NonNull final String ownerIdentityId,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        _argIndex = 2;
        _stmt.bindString(_argIndex, ownerIdentityId);
        try {
          __db.beginTransaction();
          try {
            // All deleted rows are committed together when setTransactionSuccessful is followed by
            // endTransaction.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Completes with how many groups were removed: 0 for an owner with none, otherwise every row
  // under that owner.
  @Override
  public Object deleteForOwner(@NonNull final String ownerIdentityId,
      @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForOwner.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, ownerIdentityId);
        try {
          __db.beginTransaction();
          try {
            // Because the delete and its count come from one statement in one transaction, a
            // failure removes none of the owner's rows.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteForOwner.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads every group of every owner, newest createdAt first, and completes with a list that is
  // empty rather than null when the table has no rows.
  @Override
  public Object list(@NonNull final Continuation<? super List<PersistedGroup>> $completion) {
    final String _sql = "SELECT * FROM groups ORDER BY createdAt DESC";
    // The query has no placeholders, so it is acquired with 0 bind slots; acquire takes it from a
    // shared pool and the finally below gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal goes to execute so that cancelling the calling coroutine can stop a
    // query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // inTransaction is false: a single SELECT reads one consistent snapshot and needs no explicit
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PersistedGroup>>() {
      @Override
      @NonNull
      public List<PersistedGroup> call() throws Exception {
        // The cursor holds database resources until closed, which is why everything after this
        // line sits inside try with close in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
          // throws if a name is missing, so a table lacking one of these columns fails at once
          // rather than reading the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "epoch");
          final int _cursorIndexOfTierRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "tierRaw");
          final int _cursorIndexOfGroupTypeRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTypeRaw");
          final int _cursorIndexOfIsPublishedOnChain = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublishedOnChain");
          final int _cursorIndexOfOwnerIdentityId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerIdentityId");
          final int _cursorIndexOfEncryptedName = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedName");
          final int _cursorIndexOfEncryptedGroupSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedGroupSecret");
          final int _cursorIndexOfEncryptedMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMembersJson");
          final int _cursorIndexOfEncryptedSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedSalt");
          final int _cursorIndexOfEncryptedCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedCommitment");
          final int _cursorIndexOfEncryptedAdminPubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminPubkeyHex");
          final int _cursorIndexOfEncryptedMemberProfilesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMemberProfilesJson");
          final int _cursorIndexOfEncryptedAdminEd25519PubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminEd25519PubkeyHex");
          final int _cursorIndexOfEncryptedAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAvatar");
          final int _cursorIndexOfLastReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadAtMillis");
          final int _cursorIndexOfEncryptedInvitationMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedInvitationMessage");
          // getCount sizes the list to the number of rows before any are read, so no regrowing
          // happens while filling it.
          final List<PersistedGroup> _result = new ArrayList<PersistedGroup>(_cursor.getCount());
          // moveToNext starts before the first row and returns false after the last, so every row
          // is visited once and an empty cursor skips the loop.
          while (_cursor.moveToNext()) {
            final PersistedGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpEpoch;
            _tmpEpoch = _cursor.getLong(_cursorIndexOfEpoch);
            final int _tmpTierRaw;
            _tmpTierRaw = _cursor.getInt(_cursorIndexOfTierRaw);
            final String _tmpGroupTypeRaw;
            _tmpGroupTypeRaw = _cursor.getString(_cursorIndexOfGroupTypeRaw);
            final boolean _tmpIsPublishedOnChain;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPublishedOnChain);
            // Any nonzero stored value maps to true; for example 1 and 2 both read back as
            // published.
            _tmpIsPublishedOnChain = _tmp != 0;
            final String _tmpOwnerIdentityId;
            _tmpOwnerIdentityId = _cursor.getString(_cursorIndexOfOwnerIdentityId);
            final byte[] _tmpEncryptedName;
            _tmpEncryptedName = _cursor.getBlob(_cursorIndexOfEncryptedName);
            final byte[] _tmpEncryptedGroupSecret;
            _tmpEncryptedGroupSecret = _cursor.getBlob(_cursorIndexOfEncryptedGroupSecret);
            final byte[] _tmpEncryptedMembersJson;
            _tmpEncryptedMembersJson = _cursor.getBlob(_cursorIndexOfEncryptedMembersJson);
            final byte[] _tmpEncryptedSalt;
            _tmpEncryptedSalt = _cursor.getBlob(_cursorIndexOfEncryptedSalt);
            final byte[] _tmpEncryptedCommitment;
            // Each optional column is tested with isNull before reading, so SQL NULL reaches the
            // entity as Java null.
            if (_cursor.isNull(_cursorIndexOfEncryptedCommitment)) {
              _tmpEncryptedCommitment = null;
            } else {
              _tmpEncryptedCommitment = _cursor.getBlob(_cursorIndexOfEncryptedCommitment);
            }
            final byte[] _tmpEncryptedAdminPubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminPubkeyHex)) {
              _tmpEncryptedAdminPubkeyHex = null;
            } else {
              _tmpEncryptedAdminPubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminPubkeyHex);
            }
            final byte[] _tmpEncryptedMemberProfilesJson;
            if (_cursor.isNull(_cursorIndexOfEncryptedMemberProfilesJson)) {
              _tmpEncryptedMemberProfilesJson = null;
            } else {
              _tmpEncryptedMemberProfilesJson = _cursor.getBlob(_cursorIndexOfEncryptedMemberProfilesJson);
            }
            final byte[] _tmpEncryptedAdminEd25519PubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminEd25519PubkeyHex)) {
              _tmpEncryptedAdminEd25519PubkeyHex = null;
            } else {
              _tmpEncryptedAdminEd25519PubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminEd25519PubkeyHex);
            }
            final byte[] _tmpEncryptedAvatar;
            if (_cursor.isNull(_cursorIndexOfEncryptedAvatar)) {
              _tmpEncryptedAvatar = null;
            } else {
              _tmpEncryptedAvatar = _cursor.getBlob(_cursorIndexOfEncryptedAvatar);
            }
            // The isNull test matters most here: getLong on a NULL column yields 0, so without it
            // an unset lastReadAtMillis would read back as 0 instead of null.
            final Long _tmpLastReadAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastReadAtMillis)) {
              _tmpLastReadAtMillis = null;
            } else {
              _tmpLastReadAtMillis = _cursor.getLong(_cursorIndexOfLastReadAtMillis);
            }
            final byte[] _tmpEncryptedInvitationMessage;
            if (_cursor.isNull(_cursorIndexOfEncryptedInvitationMessage)) {
              _tmpEncryptedInvitationMessage = null;
            } else {
              _tmpEncryptedInvitationMessage = _cursor.getBlob(_cursorIndexOfEncryptedInvitationMessage);
            }
            // Constructor arguments follow the same 18-column order as the insert binding; the
            // entity receives the arrays read from this cursor row.
            _item = new PersistedGroup(_tmpId,_tmpCreatedAt,_tmpEpoch,_tmpTierRaw,_tmpGroupTypeRaw,_tmpIsPublishedOnChain,_tmpOwnerIdentityId,_tmpEncryptedName,_tmpEncryptedGroupSecret,_tmpEncryptedMembersJson,_tmpEncryptedSalt,_tmpEncryptedCommitment,_tmpEncryptedAdminPubkeyHex,_tmpEncryptedMemberProfilesJson,_tmpEncryptedAdminEd25519PubkeyHex,_tmpEncryptedAvatar,_tmpLastReadAtMillis,_tmpEncryptedInvitationMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released even if a getter throws partway
          // through a row, so neither stays held after a failed read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same row mapping and ordering as list, limited to one owner; completes with an empty list when
  // that owner has no groups.
  @Override
  public Object listForOwner(@NonNull final String ownerIdentityId,
      @NonNull final Continuation<? super List<PersistedGroup>> $completion) {
    final String _sql = "SELECT * FROM groups WHERE ownerIdentityId = ? ORDER BY createdAt DESC";
    // One bind slot for the single placeholder; the owner is bound here, before execute, so the
    // Callable only runs the query and reads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerIdentityId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PersistedGroup>>() {
      @Override
      @NonNull
      public List<PersistedGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "epoch");
          final int _cursorIndexOfTierRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "tierRaw");
          final int _cursorIndexOfGroupTypeRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTypeRaw");
          final int _cursorIndexOfIsPublishedOnChain = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublishedOnChain");
          final int _cursorIndexOfOwnerIdentityId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerIdentityId");
          final int _cursorIndexOfEncryptedName = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedName");
          final int _cursorIndexOfEncryptedGroupSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedGroupSecret");
          final int _cursorIndexOfEncryptedMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMembersJson");
          final int _cursorIndexOfEncryptedSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedSalt");
          final int _cursorIndexOfEncryptedCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedCommitment");
          final int _cursorIndexOfEncryptedAdminPubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminPubkeyHex");
          final int _cursorIndexOfEncryptedMemberProfilesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMemberProfilesJson");
          final int _cursorIndexOfEncryptedAdminEd25519PubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminEd25519PubkeyHex");
          final int _cursorIndexOfEncryptedAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAvatar");
          final int _cursorIndexOfLastReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadAtMillis");
          final int _cursorIndexOfEncryptedInvitationMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedInvitationMessage");
          // Only rows whose ownerIdentityId equals the bound value are counted, so the list holds
          // one owner's groups.
          final List<PersistedGroup> _result = new ArrayList<PersistedGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PersistedGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpEpoch;
            _tmpEpoch = _cursor.getLong(_cursorIndexOfEpoch);
            final int _tmpTierRaw;
            _tmpTierRaw = _cursor.getInt(_cursorIndexOfTierRaw);
            final String _tmpGroupTypeRaw;
            _tmpGroupTypeRaw = _cursor.getString(_cursorIndexOfGroupTypeRaw);
            final boolean _tmpIsPublishedOnChain;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPublishedOnChain);
            // Same flag rule as in list: any nonzero value reads as true.
            _tmpIsPublishedOnChain = _tmp != 0;
            final String _tmpOwnerIdentityId;
            _tmpOwnerIdentityId = _cursor.getString(_cursorIndexOfOwnerIdentityId);
            final byte[] _tmpEncryptedName;
            _tmpEncryptedName = _cursor.getBlob(_cursorIndexOfEncryptedName);
            final byte[] _tmpEncryptedGroupSecret;
            _tmpEncryptedGroupSecret = _cursor.getBlob(_cursorIndexOfEncryptedGroupSecret);
            final byte[] _tmpEncryptedMembersJson;
            _tmpEncryptedMembersJson = _cursor.getBlob(_cursorIndexOfEncryptedMembersJson);
            final byte[] _tmpEncryptedSalt;
            _tmpEncryptedSalt = _cursor.getBlob(_cursorIndexOfEncryptedSalt);
            final byte[] _tmpEncryptedCommitment;
            if (_cursor.isNull(_cursorIndexOfEncryptedCommitment)) {
              _tmpEncryptedCommitment = null;
            } else {
              _tmpEncryptedCommitment = _cursor.getBlob(_cursorIndexOfEncryptedCommitment);
            }
            final byte[] _tmpEncryptedAdminPubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminPubkeyHex)) {
              _tmpEncryptedAdminPubkeyHex = null;
            } else {
              _tmpEncryptedAdminPubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminPubkeyHex);
            }
            final byte[] _tmpEncryptedMemberProfilesJson;
            if (_cursor.isNull(_cursorIndexOfEncryptedMemberProfilesJson)) {
              _tmpEncryptedMemberProfilesJson = null;
            } else {
              _tmpEncryptedMemberProfilesJson = _cursor.getBlob(_cursorIndexOfEncryptedMemberProfilesJson);
            }
            final byte[] _tmpEncryptedAdminEd25519PubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminEd25519PubkeyHex)) {
              _tmpEncryptedAdminEd25519PubkeyHex = null;
            } else {
              _tmpEncryptedAdminEd25519PubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminEd25519PubkeyHex);
            }
            final byte[] _tmpEncryptedAvatar;
            if (_cursor.isNull(_cursorIndexOfEncryptedAvatar)) {
              _tmpEncryptedAvatar = null;
            } else {
              _tmpEncryptedAvatar = _cursor.getBlob(_cursorIndexOfEncryptedAvatar);
            }
            final Long _tmpLastReadAtMillis;
            // Same NULL handling as in list; without the test an unset time would come back as 0.
            if (_cursor.isNull(_cursorIndexOfLastReadAtMillis)) {
              _tmpLastReadAtMillis = null;
            } else {
              _tmpLastReadAtMillis = _cursor.getLong(_cursorIndexOfLastReadAtMillis);
            }
            final byte[] _tmpEncryptedInvitationMessage;
            if (_cursor.isNull(_cursorIndexOfEncryptedInvitationMessage)) {
              _tmpEncryptedInvitationMessage = null;
            } else {
              _tmpEncryptedInvitationMessage = _cursor.getBlob(_cursorIndexOfEncryptedInvitationMessage);
            }
            // Built in the same argument order as in list, one entity per row.
            _item = new PersistedGroup(_tmpId,_tmpCreatedAt,_tmpEpoch,_tmpTierRaw,_tmpGroupTypeRaw,_tmpIsPublishedOnChain,_tmpOwnerIdentityId,_tmpEncryptedName,_tmpEncryptedGroupSecret,_tmpEncryptedMembersJson,_tmpEncryptedSalt,_tmpEncryptedCommitment,_tmpEncryptedAdminPubkeyHex,_tmpEncryptedMemberProfilesJson,_tmpEncryptedAdminEd25519PubkeyHex,_tmpEncryptedAvatar,_tmpLastReadAtMillis,_tmpEncryptedInvitationMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Close and release here mirror list; the pooled statement must not be used after
          // release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the matching group or with null; both id and owner must match, so a group
  // stored under another owner gives null.
  @Override
  public Object findByIdAndOwner(@NonNull final String id, @NonNull final String ownerIdentityId,
      @NonNull final Continuation<? super PersistedGroup> $completion) {
    final String _sql = "SELECT * FROM groups WHERE id = ? AND ownerIdentityId = ? LIMIT 1";
    // Two bind slots: id first, then owner, in the order the placeholders appear in WHERE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerIdentityId);
    // The signal lets a cancelled caller stop the lookup, as in list.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PersistedGroup>() {
      @Override
      @Nullable
      public PersistedGroup call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "epoch");
          final int _cursorIndexOfTierRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "tierRaw");
          final int _cursorIndexOfGroupTypeRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTypeRaw");
          final int _cursorIndexOfIsPublishedOnChain = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublishedOnChain");
          final int _cursorIndexOfOwnerIdentityId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerIdentityId");
          final int _cursorIndexOfEncryptedName = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedName");
          final int _cursorIndexOfEncryptedGroupSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedGroupSecret");
          final int _cursorIndexOfEncryptedMembersJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMembersJson");
          final int _cursorIndexOfEncryptedSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedSalt");
          final int _cursorIndexOfEncryptedCommitment = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedCommitment");
          final int _cursorIndexOfEncryptedAdminPubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminPubkeyHex");
          final int _cursorIndexOfEncryptedMemberProfilesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedMemberProfilesJson");
          final int _cursorIndexOfEncryptedAdminEd25519PubkeyHex = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAdminEd25519PubkeyHex");
          final int _cursorIndexOfEncryptedAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedAvatar");
          final int _cursorIndexOfLastReadAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadAtMillis");
          final int _cursorIndexOfEncryptedInvitationMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedInvitationMessage");
          final PersistedGroup _result;
          // LIMIT 1 means at most one row comes back; moveToFirst is false on an empty result,
          // which takes the else branch.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpEpoch;
            _tmpEpoch = _cursor.getLong(_cursorIndexOfEpoch);
            final int _tmpTierRaw;
            _tmpTierRaw = _cursor.getInt(_cursorIndexOfTierRaw);
            final String _tmpGroupTypeRaw;
            _tmpGroupTypeRaw = _cursor.getString(_cursorIndexOfGroupTypeRaw);
            final boolean _tmpIsPublishedOnChain;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPublishedOnChain);
            // Same flag rule as the list readers: any nonzero value reads as true.
            _tmpIsPublishedOnChain = _tmp != 0;
            final String _tmpOwnerIdentityId;
            _tmpOwnerIdentityId = _cursor.getString(_cursorIndexOfOwnerIdentityId);
            final byte[] _tmpEncryptedName;
            _tmpEncryptedName = _cursor.getBlob(_cursorIndexOfEncryptedName);
            final byte[] _tmpEncryptedGroupSecret;
            _tmpEncryptedGroupSecret = _cursor.getBlob(_cursorIndexOfEncryptedGroupSecret);
            final byte[] _tmpEncryptedMembersJson;
            _tmpEncryptedMembersJson = _cursor.getBlob(_cursorIndexOfEncryptedMembersJson);
            final byte[] _tmpEncryptedSalt;
            _tmpEncryptedSalt = _cursor.getBlob(_cursorIndexOfEncryptedSalt);
            final byte[] _tmpEncryptedCommitment;
            if (_cursor.isNull(_cursorIndexOfEncryptedCommitment)) {
              _tmpEncryptedCommitment = null;
            } else {
              _tmpEncryptedCommitment = _cursor.getBlob(_cursorIndexOfEncryptedCommitment);
            }
            final byte[] _tmpEncryptedAdminPubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminPubkeyHex)) {
              _tmpEncryptedAdminPubkeyHex = null;
            } else {
              _tmpEncryptedAdminPubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminPubkeyHex);
            }
            final byte[] _tmpEncryptedMemberProfilesJson;
            if (_cursor.isNull(_cursorIndexOfEncryptedMemberProfilesJson)) {
              _tmpEncryptedMemberProfilesJson = null;
            } else {
              _tmpEncryptedMemberProfilesJson = _cursor.getBlob(_cursorIndexOfEncryptedMemberProfilesJson);
            }
            final byte[] _tmpEncryptedAdminEd25519PubkeyHex;
            if (_cursor.isNull(_cursorIndexOfEncryptedAdminEd25519PubkeyHex)) {
              _tmpEncryptedAdminEd25519PubkeyHex = null;
            } else {
              _tmpEncryptedAdminEd25519PubkeyHex = _cursor.getBlob(_cursorIndexOfEncryptedAdminEd25519PubkeyHex);
            }
            final byte[] _tmpEncryptedAvatar;
            if (_cursor.isNull(_cursorIndexOfEncryptedAvatar)) {
              _tmpEncryptedAvatar = null;
            } else {
              _tmpEncryptedAvatar = _cursor.getBlob(_cursorIndexOfEncryptedAvatar);
            }
            final Long _tmpLastReadAtMillis;
            if (_cursor.isNull(_cursorIndexOfLastReadAtMillis)) {
              _tmpLastReadAtMillis = null;
            } else {
              // Same NULL test as the list readers; getLong alone would turn an unset time into 0.
              _tmpLastReadAtMillis = _cursor.getLong(_cursorIndexOfLastReadAtMillis);
            }
            final byte[] _tmpEncryptedInvitationMessage;
            if (_cursor.isNull(_cursorIndexOfEncryptedInvitationMessage)) {
              _tmpEncryptedInvitationMessage = null;
            } else {
              _tmpEncryptedInvitationMessage = _cursor.getBlob(_cursorIndexOfEncryptedInvitationMessage);
            }
            // Same argument order as the list readers, so all three readers build identical
            // entities from identical rows.
            _result = new PersistedGroup(_tmpId,_tmpCreatedAt,_tmpEpoch,_tmpTierRaw,_tmpGroupTypeRaw,_tmpIsPublishedOnChain,_tmpOwnerIdentityId,_tmpEncryptedName,_tmpEncryptedGroupSecret,_tmpEncryptedMembersJson,_tmpEncryptedSalt,_tmpEncryptedCommitment,_tmpEncryptedAdminPubkeyHex,_tmpEncryptedMemberProfilesJson,_tmpEncryptedAdminEd25519PubkeyHex,_tmpEncryptedAvatar,_tmpLastReadAtMillis,_tmpEncryptedInvitationMessage);
          } else {
            // No matching row gives null, which is why this Callable is marked Nullable while the
            // list readers return a list that is never null.
            _result = null;
          }
          return _result;
        } finally {
          // Resources are freed here whether a row was found, none was found, or a getter threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list: every column is read and written as a String, long, int, boolean,
  // byte[] or Long directly through cursor and statement calls, so no type converters are
  // involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
