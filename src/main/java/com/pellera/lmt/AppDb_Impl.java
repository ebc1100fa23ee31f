/*
 * Implements the database declared in AppDb on Room's connection API. The open delegate creates,
 * drops and validates the single RePublishMsg table. The invalidation tracker watches that table,
 * and one shared DAO instance is handed out lazily. Room calls the delegate hooks while opening
 * the database, and onValidateSchema rejects a file whose table layout differs from the expected
 * columns.
 */
package com.pellera.lmt;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.pellera.lmt.dao.RePublishMsgDao;
import com.pellera.lmt.dao.RePublishMsgDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDb_Impl extends AppDb {
  // The field is volatile so the unlocked read in getRepublishMsgDao sees a fully built DAO once
  // another thread has published it.
  private volatile RePublishMsgDao _rePublishMsgDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The 1 is the schema version. The two hash strings identify the schema; the first one is the
    // value stored in room_master_table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "7aef37ae8e840c6ff94246b28a957c4f", "983d0691e2ae1ebf4dbbd5bcad0c9b29") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The id column autoincrements. qos and retained are NOT NULL integers, while time, topic
        // and payload may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `RePublishMsg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` TEXT, `topic` TEXT, `payload` BLOB, `qos` INTEGER NOT NULL, `retained` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row, under id 42, holding the current identity hash.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7aef37ae8e840c6ff94246b28a957c4f')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the message table is dropped here. room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `RePublishMsg`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // The tracker must be initialised on each open so table-change notifications work on this
        // connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // This map must match the CREATE TABLE statement column for column. For id, true marks it
        // NOT NULL and 1 is its position in the primary key; 0 means the column is not part of the
        // key.
        final Map<String, TableInfo.Column> _columnsRePublishMsg = new HashMap<String, TableInfo.Column>(6);
        _columnsRePublishMsg.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRePublishMsg.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRePublishMsg.put("topic", new TableInfo.Column("topic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRePublishMsg.put("payload", new TableInfo.Column("payload", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRePublishMsg.put("qos", new TableInfo.Column("qos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRePublishMsg.put("retained", new TableInfo.Column("retained", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRePublishMsg = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRePublishMsg = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRePublishMsg = new TableInfo("RePublishMsg", _columnsRePublishMsg, _foreignKeysRePublishMsg, _indicesRePublishMsg);
        final TableInfo _existingRePublishMsg = TableInfo.read(connection, "RePublishMsg");
        // Any difference in columns, types, nullability, keys or indices makes the open fail. The
        // message names the entity and shows the expected table next to the one found.
        if (!_infoRePublishMsg.equals(_existingRePublishMsg)) {
          return new RoomOpenDelegate.ValidationResult(false, "RePublishMsg(com.pellera.lmt.entity.RePublishMsg).\n"
                  + " Expected:\n" + _infoRePublishMsg + "\n"
                  + " Found:\n" + _existingRePublishMsg);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables and no views, so only RePublishMsg is observed.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "RePublishMsg");
  }

  @Override
  public void clearAllTables() {
    // Deletes all rows from the one table. The false argument means no foreign-key handling is
    // requested.
    super.performClear(false, "RePublishMsg");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's own list of required converters is registered so Room can check them when it
    // builds the database.
    _typeConvertersMap.put(RePublishMsgDao.class, RePublishMsgDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, so an empty set is returned.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are defined. A version change would rely on the destructive fallback
    // set in AppDb.
    final List<Migration> _autoMigrationList = new ArrayList<Migration>();
    return _autoMigrationList;
  }

  @Override
  public RePublishMsgDao getRepublishMsgDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock stops two threads from each creating one.
    if (_rePublishMsgDao != null) {
      return _rePublishMsgDao;
    } else {
      synchronized(this) {
        if(_rePublishMsgDao == null) {
          _rePublishMsgDao = new RePublishMsgDao_Impl(this);
        }
        return _rePublishMsgDao;
      }
    }
  }
}
