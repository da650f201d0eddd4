/*
 * Room database implementation backing one table, `downloads`, served through a single RequestDao.
 * createOpenHelper wraps a RoomOpenHelper, with a DownloadDbCallback as its delegate, inside the
 * configured SQLite open-helper factory. That callback uses the static accessors to reach the
 * inherited callbacks, set the database and start the invalidation tracker. requestDao creates its
 * DAO lazily and hands back the same instance afterwards.
 */
package com.brasatec.shequ;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import com.brasatec.shequ.data.RequestDao;
import com.brasatec.shequ.data.RequestDao_Impl;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    public volatile RequestDao_Impl _requestDao;

    // Accessors through which DownloadDbCallback reaches the inherited callbacks and database.
    public static List callbacksOf(AppDatabase_Impl impl) {
        return impl.mCallbacks;
    }

    public static void setDatabase(AppDatabase_Impl impl, SupportSQLiteDatabase database) {
        impl.mDatabase = database;
    }

    public static void initInvalidationTracker(AppDatabase_Impl impl, SupportSQLiteDatabase database) {
        impl.internalInitInvalidationTracker(database);
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // These two strings go to RoomOpenHelper as the schema identity hashes it checks against
        // the opened database.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new DownloadDbCallback(this),
                "49cb0f42d4c171e6413e92abd1691e66", "73a73b984fc9b7100f13574178c64fa7");
        Context context = configuration.context;
        String name = configuration.name;
        // The context is checked before the SQLite configuration is built, and a missing one fails
        // here.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so the tracker observes only `downloads`.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "downloads");
    }

    @Override
    public final void clearAllTables() {
        // Clearing must run off the main thread, and this assertion enforces that before any
        // database work.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `downloads`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Both the checkpoint and VACUUM sit in finally, so they also run when the delete
            // throws. VACUUM is skipped while a transaction is still open, because SQLite refuses
            // to vacuum inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room receives the converter classes RequestDao_Impl declares, keyed by the DAO
        // interface.
        _typeConvertersMap.put(RequestDao.class, RequestDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public final RequestDao requestDao() {
        // Double-checked locking on a volatile field. Reads after creation skip the lock, and the
        // second check inside synchronized keeps two racing threads from building two DAOs.
        if (_requestDao != null) {
            return _requestDao;
        } else {
            synchronized(this) {
                if(_requestDao == null) {
                    _requestDao = new RequestDao_Impl(this);
                }
                return _requestDao;
            }
        }
    }
}
