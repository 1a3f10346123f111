/*
 * Writes one sync_stats row per sync run and reads back the row with the greatest startStamp. The
 * success flag is stored as 1 or 0 and turned back into a boolean when read. The read returns null
 * when the table holds no rows.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SyncStatsDao_Impl extends SyncStatsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncStats> __insertionAdapterOfSyncStats;

  public SyncStatsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncStats = new EntityInsertionAdapter<SyncStats>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row that conflicts on a key or unique constraint.
        return "INSERT OR REPLACE INTO `sync_stats` (`startStamp`,`endStamp`,`success`,`items_new`,`items_modified`,`items_deleted`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncStats value) {
        stmt.bindLong(1, value.getStartStamp());
        stmt.bindLong(2, value.getEndStamp());
        final int _tmp;
        // SQLite has no boolean type, so success is stored as 1 for true and 0 for false.
        _tmp = value.isSuccess() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getItems_new());
        stmt.bindLong(5, value.getItems_modified());
        stmt.bindLong(6, value.getItems_deleted());
      }
    };
  }

  @Override
  public void insert(SyncStats stats) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This runs inside a transaction. If the insert throws, endTransaction in the finally block
      // rolls it back.
      __insertionAdapterOfSyncStats.insert(stats);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SyncStats getLastSyncStats() {
    // Sorting by startStamp descending and keeping one row gives the latest run: with startStamps
    // 100 and 250, the 250 row is returned.
    final String _sql = "  SELECT sync_stats.*  FROM sync_stats  ORDER BY sync_stats.startStamp DESC LIMIT 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name because SELECT * does not fix an order. A missing column throws
      // instead of reading the wrong index.
      final int _cursorIndexOfStartStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startStamp");
      final int _cursorIndexOfEndStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endStamp");
      final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
      final int _cursorIndexOfItemsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "items_new");
      final int _cursorIndexOfItemsModified = CursorUtil.getColumnIndexOrThrow(_cursor, "items_modified");
      final int _cursorIndexOfItemsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "items_deleted");
      final SyncStats _result;
      // moveToFirst returns false on an empty result, so an empty table yields null.
      if(_cursor.moveToFirst()) {
        _result = new SyncStats();
        _result.setStartStamp(_cursor.getLong(_cursorIndexOfStartStamp));
        _result.setEndStamp(_cursor.getLong(_cursorIndexOfEndStamp));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSuccess);
        // Any nonzero stored value reads back as true.
        _result.setSuccess(_tmp != 0);
        _result.setItems_new(_cursor.getLong(_cursorIndexOfItemsNew));
        _result.setItems_modified(_cursor.getLong(_cursorIndexOfItemsModified));
        _result.setItems_deleted(_cursor.getLong(_cursorIndexOfItemsDeleted));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query object are freed even if mapping a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
