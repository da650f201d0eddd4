/*
 * Implements the Room open-helper delegate for version 3 of the database behind AppDatabase_Impl.
 * It creates and drops the single downloads table and checks an existing file's table against the
 * expected columns. It also passes create, open and destructive-migration events on to the
 * callbacks registered on that database. Room calls createAllTables on a new file, dropAllTables
 * on destructive migration, onValidateSchema before accepting an existing file, and onOpen once
 * the file is usable.
 */
package com.brasatec.shequ;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DownloadDbCallback extends RoomOpenHelper.Delegate {
  public DownloadDbCallback(final AppDatabase_Impl db) {
    // Room compares this version with the one stored in the file to decide whether migrations run,
    // so a table change without a higher number fails onValidateSchema.
    super(3);
    this.database = db;
  }

  @Override
  public void createAllTables(final SupportSQLiteDatabase _db) {
    // Columns and nullability must stay identical to the TableInfo built in onValidateSchema:
    // title, referer and description are the only nullable columns, and id alone is the primary
    // key.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`url` TEXT NOT NULL, `running` INTEGER NOT NULL, `total_bytes_read` INTEGER NOT NULL, `total_content_length` INTEGER NOT NULL, `path` TEXT NOT NULL, `userAgent` TEXT NOT NULL, `id` TEXT NOT NULL, `idNumber` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `notNotification` INTEGER NOT NULL, `title` TEXT, `referer` TEXT, `description` TEXT, PRIMARY KEY(`id`))");
    _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    // INSERT OR REPLACE on a fixed id keeps a single master row even if this runs again, and the
    // stored hash is what Room compares on later opens.
    _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49cb0f42d4c171e6413e92abd1691e66')");
  }

  @Override
  public void dropAllTables(final SupportSQLiteDatabase _db) {
    _db.execSQL("DROP TABLE IF EXISTS `downloads`");
    // The list is null when no callbacks were registered, hence the check before each one is told
    // about the destructive migration.
    final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.callbacksOf(database);
    if (_callbacks != null) {
      for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
        _callbacks.get(_i).onDestructiveMigration(_db);
      }
    }
  }

  @Override
  public void onCreate(final SupportSQLiteDatabase _db) {
    final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.callbacksOf(database);
    if (_callbacks != null) {
      for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
        _callbacks.get(_i).onCreate(_db);
      }
    }
  }

  @Override
  public void onOpen(final SupportSQLiteDatabase _db) {
    // Order matters: the database reference and the invalidation tracker are set before the user
    // onOpen callbacks run, so queries or observers started from those callbacks find them ready.
    AppDatabase_Impl.setDatabase(database, _db);
    AppDatabase_Impl.initInvalidationTracker(database, _db);
    final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.callbacksOf(database);
    if (_callbacks != null) {
      for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
        _callbacks.get(_i).onOpen(_db);
      }
    }
  }

  @Override
  public void onPreMigrate(final SupportSQLiteDatabase _db) {
    // Room removes its FTS sync triggers before migrations so that migration steps do not run into
    // them.
    DBUtil.dropFtsSyncTriggers(_db);
  }

  @Override
  public void onPostMigrate(final SupportSQLiteDatabase _db) {
  }

  @Override
  public RoomOpenHelper.ValidationResult onValidateSchema(
      final SupportSQLiteDatabase _db) {
    // Builds the expected schema column by column. Each Column gets a name, SQL type, not-null
    // flag, primary-key position (1 for id, 0 for the rest), no default, and the entity origin.
    final HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<String, TableInfo.Column>(14);
    _columnsDownloads.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("running", new TableInfo.Column("running", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("total_bytes_read", new TableInfo.Column("total_bytes_read", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("total_content_length", new TableInfo.Column("total_content_length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("userAgent", new TableInfo.Column("userAgent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("idNumber", new TableInfo.Column("idNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("notNotification", new TableInfo.Column("notNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("referer", new TableInfo.Column("referer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsDownloads.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    // No foreign keys or indices are expected, so an extra index on disk also makes the comparison
    // fail.
    final HashSet<TableInfo.ForeignKey> _foreignKeysDownloads = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesDownloads = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoDownloads = new TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
    final TableInfo _existingDownloads = TableInfo.read(_db, "downloads");
    // On a mismatch it returns an invalid result that holds both the expected and the found
    // description, and Room reports that result instead of opening the database.
    if (! _infoDownloads.equals(_existingDownloads)) {
      return new RoomOpenHelper.ValidationResult(false, "downloads(com.brasatec.shequ.downloader.Request).\n"
              + " Expected:\n" + _infoDownloads + "\n"
              + " Found:\n" + _existingDownloads);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  public final AppDatabase_Impl database;
}
