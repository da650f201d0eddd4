/*
 * Maps Request objects to rows of the `downloads` table and back. Each write method opens its own
 * transaction and hands the entities to one of three statement adapters. The insert and update
 * adapters share bindRequest, so their column lists must keep the same order. Each read builds a
 * pooled RoomSQLiteQuery and passes it to readAll. readAll turns each cursor row into a Request,
 * then closes the cursor and releases the query.
 */
package com.brasatec.shequ.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brasatec.shequ.downloader.Request;

import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RequestDao's queries, in the form Room 2.6.1 generates for them.
 */
public final class RequestDao_Impl implements RequestDao {
  /**
   * Every public method first calls assertNotSuspendingTransaction on this database, Room's guard
   * against blocking calls inside a suspending transaction.
   */
  private final RoomDatabase __db;

  /**
   * With OR ABORT, a constraint violation throws. setTransactionSuccessful is then skipped, and
   * endTransaction rolls back the batch.
   */
  private final EntityInsertionAdapter<Request> __insertionAdapterOfRequest;

  /**
   * Matches rows by id alone; the other fields of the passed Request play no part.
   */
  private final EntityDeletionOrUpdateAdapter<Request> __deletionAdapterOfRequest;

  private final EntityDeletionOrUpdateAdapter<Request> __updateAdapterOfRequest;

  public RequestDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRequest = new EntityInsertionAdapter<Request>(__db) {
      @Override
      protected String createQuery() {
        // The 14 columns here must stay in the order of bindRequest's indexes 1 to 14.
        return "INSERT OR ABORT INTO `downloads` (`url`,`running`,`total_bytes_read`,`total_content_length`,`path`,`userAgent`,`id`,`idNumber`,`progress`,`speed`,`notNotification`,`title`,`referer`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Request entity) {
        bindRequest(statement, entity);
      }
    };
    this.__deletionAdapterOfRequest = new EntityDeletionOrUpdateAdapter<Request>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `downloads` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Request entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfRequest = new EntityDeletionOrUpdateAdapter<Request>(__db) {
      @Override
      protected String createQuery() {
        // There are 15 placeholders: the 14 SET columns in bindRequest's order, then the id in the
        // WHERE clause.
        return "UPDATE OR ABORT `downloads` SET `url` = ?,`running` = ?,`total_bytes_read` = ?,`total_content_length` = ?,`path` = ?,`userAgent` = ?,`id` = ?,`idNumber` = ?,`progress` = ?,`speed` = ?,`notNotification` = ?,`title` = ?,`referer` = ?,`description` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Request entity) {
        bindRequest(statement, entity);
        // The WHERE id is the entity's own id, so the update only touches the stored row that
        // already has that id.
        statement.bindString(15, entity.getId());
      }
    };
  }

  /**
   * title, referer and description may be null. The other text fields go through bindString and
   * must be non-null. Booleans are stored as 1 or 0; running true binds 1 at index 2.
   */
  private static void bindRequest(final SupportSQLiteStatement statement, final Request entity) {
    statement.bindString(1, entity.getUrl());
    statement.bindLong(2, entity.getRunning() ? 1 : 0);
    statement.bindLong(3, entity.getTotalBytesRead());
    statement.bindLong(4, entity.getTotalContentLength());
    statement.bindString(5, entity.getPath());
    statement.bindString(6, entity.getUserAgent());
    statement.bindString(7, entity.getId());
    statement.bindLong(8, entity.getIdNumber());
    statement.bindLong(9, entity.getProgress());
    statement.bindLong(10, entity.getSpeed());
    statement.bindLong(11, entity.getNotNotification() ? 1 : 0);
    bindNullable(statement, 12, entity.getTitle());
    bindNullable(statement, 13, entity.getReferer());
    bindNullable(statement, 14, entity.getDescription());
  }

  /**
   * A null value becomes SQL NULL, which readAll's isNull checks turn back into null.
   */
  private static void bindNullable(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final Request... requests) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is inserted in turn. For insertAll(a, b) where b violates a constraint, the
      // exception rolls back a as well, so neither row is kept.
      __insertionAdapterOfRequest.insert(requests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Request request) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The matched row count is dropped, so deleting a Request whose id is not stored does
      // nothing and reports no error.
      __deletionAdapterOfRequest.handle(request);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Request... requests) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the elements one by one in a single transaction. An element whose id matches no
      // row changes nothing.
      __updateAdapterOfRequest.handleMultiple(requests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Request> getAll() {
    final String _sql = "SELECT * FROM downloads";
    // The second argument is the number of bind arguments, zero here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return readAll(_statement);
  }

  @Override
  public List<Request> loadAllByIds(final int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM downloads WHERE id IN (");
    final int _inputSize = ids.length;
    // For ids {3, 7} this yields "IN (?,?)", and the loop below binds 3 at index 1 and 7 at index
    // 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return readAll(_statement);
  }

  @Override
  public Request findById(final String id) {
    // LIKE treats % and _ in the id as wildcards. LIMIT 1 keeps only the first matching row.
    final String _sql = "SELECT * FROM downloads WHERE id LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, id);
    final List<Request> _result = readAll(_statement);
    // Returns null when no row matches.
    return _result.isEmpty() ? null : _result.get(0);
  }

  /**
   * Shared reader for every query. Column indexes are looked up by name once, before the loop, and
   * getColumnIndexOrThrow throws if a column is absent. The finally block runs on success and on
   * failure, so the caller must not reuse _statement afterwards.
   */
  private List<Request> readAll(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "running");
      final int _cursorIndexOfTotalBytesRead = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes_read");
      final int _cursorIndexOfTotalContentLength = CursorUtil.getColumnIndexOrThrow(_cursor, "total_content_length");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgent");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfNotNotification = CursorUtil.getColumnIndexOrThrow(_cursor, "notNotification");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfReferer = CursorUtil.getColumnIndexOrThrow(_cursor, "referer");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      // Sizing the list to the row count avoids regrowing it.
      final List<Request> _result = new ArrayList<Request>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // url is passed to the constructor; the other 13 columns are applied through setters.
        final Request _item = new Request(_cursor.getString(_cursorIndexOfUrl));
        _item.setRunning(_cursor.getInt(_cursorIndexOfRunning) != 0);
        _item.setTotalBytesRead(_cursor.getLong(_cursorIndexOfTotalBytesRead));
        _item.setTotalContentLength(_cursor.getLong(_cursorIndexOfTotalContentLength));
        _item.setPath(_cursor.getString(_cursorIndexOfPath));
        _item.setUserAgent(_cursor.getString(_cursorIndexOfUserAgent));
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setIdNumber(_cursor.getInt(_cursorIndexOfIdNumber));
        _item.setProgress(_cursor.getInt(_cursorIndexOfProgress));
        _item.setSpeed(_cursor.getLong(_cursorIndexOfSpeed));
        _item.setNotNotification(_cursor.getInt(_cursorIndexOfNotNotification) != 0);
        // Only these three columns may hold NULL, so only they are checked before being read.
        _item.setTitle(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle));
        _item.setReferer(_cursor.isNull(_cursorIndexOfReferer) ? null : _cursor.getString(_cursorIndexOfReferer));
        _item.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool; close must come first, while the cursor is still
      // valid.
      _statement.release();
    }
  }

  /**
   * Request needs no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
