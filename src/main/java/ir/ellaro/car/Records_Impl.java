/*
 * Runs the Records queries against the `records` table. put upserts a Record; get and remove
 * address one row by its (space, id) key; all returns every row of a space once; watch returns a
 * Flow that reruns that same query whenever `records` changes. Each suspending method passes a
 * lambda to DBUtil.performSuspending, which runs it on a connection from __db and resumes
 * $completion with the lambda's return value. watch, all and get repeat the same row-to-Record
 * mapping. Both write statements bind the ten Record fields in a fixed order that must match the
 * column list in their SQL.
 */
package ir.ellaro.car;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava"})
public final class Records_Impl implements Records {
  // The database this accessor was created with. Every query, and the invalidation source for
  // watch, goes through it.
  private final RoomDatabase __db;

  // Pairs an INSERT adapter with an UPDATE adapter. upsert tries the insert first and falls back
  // to the update keyed on (space, id) when that row already exists, so put never creates a second
  // row for the same key.
  private final EntityUpsertAdapter<Record> __upsertAdapterOfRecord;

  public Records_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfRecord = new EntityUpsertAdapter<Record>(new EntityInsertAdapter<Record>() {
      @Override
      @NonNull
      protected String createQuery() {
        // This is a plain INSERT, not INSERT OR REPLACE. A key clash therefore raises the
        // constraint error that the upsert adapter catches before switching to the update.
        return "INSERT INTO `records` (`space`,`id`,`vehicleId`,`kind`,`payload`,`version`,`dirty`,`deleted`,`owner`,`conflict`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Record entity) {
        // Parameters 1 to 10 follow the column order in createQuery. A null string is bound as
        // NULL, but every column is NOT NULL, so SQLite rejects such a Record.
        if (entity.getSpace() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSpace());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getVehicleId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getVehicleId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPayload());
        }
        // version is stored as an INTEGER, and the reads below narrow it back to int.
        statement.bindLong(6, entity.getVersion());
        // Booleans are stored as 1 or 0. The reads turn any nonzero value back into true.
        final int _tmp = entity.getDirty() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getOwner() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getOwner());
        }
        if (entity.getConflict() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getConflict());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<Record>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list rewrites the key columns too, but with the same values the WHERE clause
        // matches on, so this path never changes a row's key.
        return "UPDATE `records` SET `space` = ?,`id` = ?,`vehicleId` = ?,`kind` = ?,`payload` = ?,`version` = ?,`dirty` = ?,`deleted` = ?,`owner` = ?,`conflict` = ? WHERE `space` = ? AND `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Record entity) {
        if (entity.getSpace() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSpace());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getId());
        }
        if (entity.getVehicleId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getVehicleId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getKind());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getPayload());
        }
        statement.bindLong(6, entity.getVersion());
        final int _tmp = entity.getDirty() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getOwner() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getOwner());
        }
        if (entity.getConflict() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getConflict());
        }
        // Parameters 11 and 12 repeat space and id for the WHERE clause. For example, a Record
        // with space "a" and id "x" updates only the row keyed ("a", "x").
        if (entity.getSpace() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSpace());
        }
        if (entity.getId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getId());
        }
      }
    });
  }

  @Override
  public Object put(final Record r, final Continuation<? super Unit> $completion) {
    // The arguments false and true ask for a write inside a transaction, so the insert attempt and
    // any update fallback commit together or not at all.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfRecord.upsert(_connection, r);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<Record>> watch(final String space) {
    final String _sql = "SELECT * FROM records WHERE space=?";
    // The table array tells the invalidation tracker what to watch. Every committed write to
    // `records`, in any space, makes the lambda run again and emit a fresh list. The false
    // argument runs the query without a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"records"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null space binds NULL. `space=NULL` never matches a row in SQL, so the list is then
        // empty.
        if (space == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, space);
        }
        // Column positions are looked up by name once per query rather than once per row. A
        // missing column throws here instead of letting the code read the wrong field.
        final int _columnIndexOfSpace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "space");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVehicleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicleId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirty");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conflict");
        final List<Record> _result = new ArrayList<Record>();
        // Builds one Record per row. A space with no rows gives an empty list, not null.
        while (_stmt.step()) {
          final String _tmpSpace;
          if (_stmt.isNull(_columnIndexOfSpace)) {
            _tmpSpace = null;
          } else {
            _tmpSpace = _stmt.getText(_columnIndexOfSpace);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpVehicleId;
          if (_stmt.isNull(_columnIndexOfVehicleId)) {
            _tmpVehicleId = null;
          } else {
            _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final int _tmpVersion;
          // The stored long is narrowed to int, so a value outside the int range would wrap.
          _tmpVersion = (int) (_stmt.getLong(_columnIndexOfVersion));
          final boolean _tmpDirty;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDirty));
          // Any nonzero stored value reads as true. For example, 2 becomes true and 0 becomes
          // false.
          _tmpDirty = _tmp != 0;
          final boolean _tmpDeleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp_1 != 0;
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final String _tmpConflict;
          if (_stmt.isNull(_columnIndexOfConflict)) {
            _tmpConflict = null;
          } else {
            _tmpConflict = _stmt.getText(_columnIndexOfConflict);
          }
          _result.add(new Record(_tmpSpace,_tmpId,_tmpVehicleId,_tmpKind,_tmpPayload,_tmpVersion,_tmpDirty,_tmpDeleted,_tmpOwner,_tmpConflict));
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a bind, a column lookup or the
        // Record constructor throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object all(final String space, final Continuation<? super List<Record>> $completion) {
    final String _sql = "SELECT * FROM records WHERE space=?";
    // The arguments true and false mean read-only and no transaction. Unlike watch, this runs the
    // query only once, and the finished list resumes the caller.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (space == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, space);
        }
        final int _columnIndexOfSpace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "space");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVehicleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicleId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirty");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conflict");
        final List<Record> _result = new ArrayList<Record>();
        // Uses the same row mapping as watch. Rows come back in whatever order SQLite returns
        // them, because the query has no ORDER BY.
        while (_stmt.step()) {
          final String _tmpSpace;
          if (_stmt.isNull(_columnIndexOfSpace)) {
            _tmpSpace = null;
          } else {
            _tmpSpace = _stmt.getText(_columnIndexOfSpace);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpVehicleId;
          if (_stmt.isNull(_columnIndexOfVehicleId)) {
            _tmpVehicleId = null;
          } else {
            _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final int _tmpVersion;
          _tmpVersion = (int) (_stmt.getLong(_columnIndexOfVersion));
          final boolean _tmpDirty;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDirty));
          _tmpDirty = _tmp != 0;
          final boolean _tmpDeleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp_1 != 0;
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final String _tmpConflict;
          if (_stmt.isNull(_columnIndexOfConflict)) {
            _tmpConflict = null;
          } else {
            _tmpConflict = _stmt.getText(_columnIndexOfConflict);
          }
          _result.add(new Record(_tmpSpace,_tmpId,_tmpVehicleId,_tmpKind,_tmpPayload,_tmpVersion,_tmpDirty,_tmpDeleted,_tmpOwner,_tmpConflict));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object get(final String space, final String id,
      final Continuation<? super Record> $completion) {
    final String _sql = "SELECT * FROM records WHERE space=? AND id=?";
    // Read-only and outside a transaction, the same as all.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (space == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, space);
        }
        // id is parameter 2, matching the second ? in the SQL.
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfSpace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "space");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVehicleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicleId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirty");
        final int _columnIndexOfDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conflict");
        final Record _result;
        // At most one row can match because (space, id) is the primary key, so only one step is
        // taken.
        if (_stmt.step()) {
          final String _tmpSpace;
          if (_stmt.isNull(_columnIndexOfSpace)) {
            _tmpSpace = null;
          } else {
            _tmpSpace = _stmt.getText(_columnIndexOfSpace);
          }
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpVehicleId;
          if (_stmt.isNull(_columnIndexOfVehicleId)) {
            _tmpVehicleId = null;
          } else {
            _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          final int _tmpVersion;
          _tmpVersion = (int) (_stmt.getLong(_columnIndexOfVersion));
          final boolean _tmpDirty;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfDirty));
          _tmpDirty = _tmp != 0;
          final boolean _tmpDeleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfDeleted));
          _tmpDeleted = _tmp_1 != 0;
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final String _tmpConflict;
          if (_stmt.isNull(_columnIndexOfConflict)) {
            _tmpConflict = null;
          } else {
            _tmpConflict = _stmt.getText(_columnIndexOfConflict);
          }
          _result = new Record(_tmpSpace,_tmpId,_tmpVehicleId,_tmpKind,_tmpPayload,_tmpVersion,_tmpDirty,_tmpDeleted,_tmpOwner,_tmpConflict);
        } else {
          // When no row matches, including when space or id is null, the caller is resumed with
          // null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object remove(final String space, final String id, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM records WHERE space=? AND id=?";
    // The arguments false and true mean a write inside a transaction. A single step runs the
    // DELETE.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (space == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, space);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // Deleting a key that does not exist removes nothing and raises no error, and the caller
        // is not told how many rows were deleted.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    // The empty list is read by CarDatabase_Impl.getRequiredTypeConverters, so no converter has to
    // be registered for Records.
    return Collections.emptyList();
  }
}
