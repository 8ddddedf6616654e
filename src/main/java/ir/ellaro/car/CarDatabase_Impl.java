/*
 * Builds and checks the SQLite schema for a single `records` table and hands out one shared
 * Records accessor. createOpenDelegate supplies schema version 1 and the callbacks the Room
 * runtime calls: createAllTables on a fresh file, dropAllTables before a rebuild, onValidateSchema
 * to compare the live table with the expected one, and onOpen to start change tracking.
 * createInvalidationTracker registers `records`, so observers of that table hear about writes to
 * it. records() creates a Records_Impl bound to this database on first use and returns the same
 * instance after that.
 */
package ir.ellaro.car;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava"})
public final class CarDatabase_Impl extends CarDatabase {
  // Set once by records(). It is volatile so a thread that reads it outside the lock sees a fully
  // built instance.
  private volatile Records _records;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first string is the same value that createAllTables writes as identity_hash, so the two
    // must be changed together.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "92822324921d56e2c22b48077b5df04f", "96d6a579852f0eef260ff74e57b8adc1") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The composite key (space, id) is what the upsert, get and remove in Records_Impl match
        // on. Every column is NOT NULL, so a Record with any null text field fails when it is
        // written.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `records` (`space` TEXT NOT NULL, `id` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `version` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `owner` TEXT NOT NULL, `conflict` TEXT NOT NULL, PRIMARY KEY(`space`, `id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity string that is also passed to the RoomOpenDelegate constructor
        // above.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '92822324921d56e2c22b48077b5df04f')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `records`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts the invalidation tracker on each open, so that flows created by Records.watch run
        // again after writes to `records`.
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
        // This is the expected shape of `records`. The fourth Column argument is the primary-key
        // position: space is 1, id is 2, and 0 marks a column outside the key.
        final Map<String, TableInfo.Column> _columnsRecords = new HashMap<String, TableInfo.Column>(10);
        _columnsRecords.put("space", new TableInfo.Column("space", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("vehicleId", new TableInfo.Column("vehicleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecords.put("conflict", new TableInfo.Column("conflict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRecords = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecords = new TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        // Reads the real table from the open file. Any difference in a column, type, nullability,
        // key position, foreign key or index makes the open fail, and the message shows both
        // descriptions.
        final TableInfo _existingRecords = TableInfo.read(connection, "records");
        if (!_infoRecords.equals(_existingRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "records(ir.ellaro.car.Record).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only `records` is tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "records");
  }

  @Override
  public void clearAllTables() {
    // This names the only table to empty. A new table would have to be added here and in
    // createInvalidationTracker.
    super.performClear(false, "records");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Records needs no type converters: every Record field maps directly to TEXT or INTEGER.
    _typeConvertersMap.put(Records.class, Records_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Version 1 has no auto-migrations, so this method and getAutoMigrations both return empty
    // collections.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public Records records() {
    // Double-checked locking. The read without a lock avoids locking once the instance exists, and
    // the second check inside the lock stops two racing threads from each building one.
    if (_records != null) {
      return _records;
    } else {
      synchronized(this) {
        if(_records == null) {
          _records = new Records_Impl(this);
        }
        return _records;
      }
    }
  }
}
