/*
 * Implements RePublishMsgDao against the RePublishMsg table, mapping each entity field to a column
 * and back again. The constructor builds three statement adapters that bind an entity's fields to
 * numbered placeholders. Insert, delete and update each hand the entity to one of these adapters
 * inside a write transaction. The two queries prepare SQL, bind their arguments, find column
 * positions by name and copy each row into a new RePublishMsg. Every database call goes through
 * DBUtil.performBlocking, which blocks the caller until the work finishes.
 */
package com.pellera.lmt.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.pellera.lmt.entity.RePublishMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({
    "unchecked",
    "deprecation"
})
public final class RePublishMsgDao_Impl implements RePublishMsgDao {
  // Every method borrows its connection from this database; the adapters below hold no connection
  // of their own.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<RePublishMsg> __insertAdapterOfRePublishMsg;

  private final EntityDeleteOrUpdateAdapter<RePublishMsg> __deleteAdapterOfRePublishMsg;

  private final EntityDeleteOrUpdateAdapter<RePublishMsg> __updateAdapterOfRePublishMsg;

  public RePublishMsgDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds placeholders 1 to 6 in column order: id, time, topic, payload, qos, retained. A null
    // text or blob field binds SQL NULL; id and qos bind as integers.
    this.__insertAdapterOfRePublishMsg = new EntityInsertAdapter<RePublishMsg>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RePublishMsg entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getTime() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTime());
        }
        if (entity.getTopic() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTopic());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getPayload());
        }
        statement.bindLong(5, entity.getQos());
        // SQLite has no boolean type, so retained is stored as 1 or 0. The readers below turn any
        // nonzero value back into true.
        final int _tmp = entity.isRetained() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }

      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id was never set is not
        // written with key 0. OR IGNORE skips a row that breaks a constraint and raises no error.
        return "INSERT OR IGNORE INTO `RePublishMsg` (`id`,`time`,`topic`,`payload`,`qos`,`retained`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }
    };
    // Deletes match on id alone; the entity's other fields are never read.
    this.__deleteAdapterOfRePublishMsg = new EntityDeleteOrUpdateAdapter<RePublishMsg>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RePublishMsg entity) {
        statement.bindLong(1, entity.getId());
      }

      @Override
      protected String createQuery() {
        return "DELETE FROM `RePublishMsg` WHERE `id` = ?";
      }
    };
    // Binds the same six values as the insert adapter, then binds the id again as placeholder 7
    // for the WHERE clause. The row keeps its id and every other column is overwritten; if no row
    // has that id, nothing changes.
    this.__updateAdapterOfRePublishMsg = new EntityDeleteOrUpdateAdapter<RePublishMsg>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RePublishMsg entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getTime() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTime());
        }
        if (entity.getTopic() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTopic());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getPayload());
        }
        statement.bindLong(5, entity.getQos());
        final int _tmp = entity.isRetained() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getId());
      }

      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint failure raise an error and undo this statement instead of
        // skipping it.
        return "UPDATE OR ABORT `RePublishMsg` SET `id` = ?,`time` = ?,`topic` = ?,`payload` = ?,`qos` = ?,`retained` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public void insert(final RePublishMsg msg) {
    // The flags ask for a read-write connection inside a transaction; the lambda returns null
    // because the method has no result.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfRePublishMsg.insert(_connection, msg);
      return null;
    });
  }

  @Override
  public void delete(final RePublishMsg msg) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handle returns the count of rows affected, which these methods discard.
      __deleteAdapterOfRePublishMsg.handle(_connection, msg);
      return null;
    });
  }

  @Override
  public void update(final RePublishMsg msg) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfRePublishMsg.handle(_connection, msg);
      return null;
    });
  }

  @Override
  public RePublishMsg getItem(final int id) {
    final String _sql = "SELECT * from RePublishMsg WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Column positions are resolved by name before stepping, so a table missing any of the six
        // columns throws here before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfTopic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "topic");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfQos = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qos");
        final int _columnIndexOfRetained = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retained");
        final RePublishMsg _result;
        // Only the first result row is read.
        if (_stmt.step()) {
          _result = new RePublishMsg();
          final int _tmpId;
          // The column is read as a long and narrowed to int; qos below is handled the same way.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _result.setId(_tmpId);
          final String _tmpTime;
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null;
          } else {
            _tmpTime = _stmt.getText(_columnIndexOfTime);
          }
          _result.setTime(_tmpTime);
          final String _tmpTopic;
          if (_stmt.isNull(_columnIndexOfTopic)) {
            _tmpTopic = null;
          } else {
            _tmpTopic = _stmt.getText(_columnIndexOfTopic);
          }
          _result.setTopic(_tmpTopic);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _result.setPayload(_tmpPayload);
          final int _tmpQos;
          _tmpQos = (int) (_stmt.getLong(_columnIndexOfQos));
          _result.setQos(_tmpQos);
          final boolean _tmpRetained;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRetained));
          _tmpRetained = _tmp != 0;
          _result.setRetained(_tmpRetained);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<RePublishMsg> getAll() {
    final String _sql = "select * from RePublishMsg order by time desc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfTopic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "topic");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfQos = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qos");
        final int _columnIndexOfRetained = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retained");
        final List<RePublishMsg> _result = new ArrayList<RePublishMsg>();
        // Each step advances one row, and a fresh entity is built for each row, so list items
        // share no state.
        while (_stmt.step()) {
          final RePublishMsg _item;
          _item = new RePublishMsg();
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          final String _tmpTime;
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null;
          } else {
            _tmpTime = _stmt.getText(_columnIndexOfTime);
          }
          _item.setTime(_tmpTime);
          final String _tmpTopic;
          if (_stmt.isNull(_columnIndexOfTopic)) {
            _tmpTopic = null;
          } else {
            _tmpTopic = _stmt.getText(_columnIndexOfTopic);
          }
          _item.setTopic(_tmpTopic);
          final byte[] _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload);
          }
          _item.setPayload(_tmpPayload);
          final int _tmpQos;
          _tmpQos = (int) (_stmt.getLong(_columnIndexOfQos));
          _item.setQos(_tmpQos);
          final boolean _tmpRetained;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRetained));
          _tmpRetained = _tmp != 0;
          _item.setRetained(_tmpRetained);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
