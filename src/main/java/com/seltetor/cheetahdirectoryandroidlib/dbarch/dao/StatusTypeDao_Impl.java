/*
 * Stores StatusType rows in the statustype table and removes them in three ways: all rows, rows in
 * the given groups, or rows that a given sync did not list in synced_model. Each write runs in its
 * own transaction. The transaction commits only when setTransactionSuccessful is reached, so an
 * exception rolls it back. The two fixed deletes borrow a cached statement from a
 * SharedSQLiteStatement and hand it back after the transaction ends.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.StatusType;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class StatusTypeDao_Impl extends StatusTypeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StatusType> __insertionAdapterOfStatusType;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAbsentFromSync;

  public StatusTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatusType = new EntityInsertionAdapter<StatusType>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites any existing row that conflicts on a key or unique
        // constraint instead of failing.
        return "INSERT OR REPLACE INTO `statustype` (`statusTypeId`,`groupId`,`name`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatusType value) {
        stmt.bindLong(1, value.getStatusTypeId());
        stmt.bindLong(2, value.getGroupId());
        // A null name is written as SQL NULL rather than passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
      }
    };
    this.__preparedStmtOfRemoveAllData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM statustype ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAbsentFromSync = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Each row's two ids are joined into a text key, so statusTypeId 5 with groupId 2 becomes
        // '5-2'. That key is compared with model_id-group_id pairs recorded for this sync under
        // modelName 'statustype'. If the sync recorded no such rows, the subquery is empty, NOT IN
        // is true for every row, and the whole table is cleared.
        final String _query = "   DELETE FROM statustype   WHERE   statustype.statusTypeId || '-' || statustype.groupId   NOT IN   (   SELECT s.model_id || '-' ||  s.group_id    FROM synced_model s    WHERE s.sync_id = ?    AND s.modelName = 'statustype'   )    ";
        return _query;
      }
    };
  }

  @Override
  public void insert(StatusType aGroup) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatusType.insert(aGroup);
      // Marking success before endTransaction is what commits. Without it, endTransaction rolls
      // the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<StatusType> statusTypes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatusType.insert(statusTypes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAllData() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllData.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after the transaction ends, so another caller can reuse the cached
      // statement.
      __preparedStmtOfRemoveAllData.release(_stmt);
    }
  }

  @Override
  public void deleteByAbsentFromSync(long syncId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAbsentFromSync.acquire();
    // SQLite placeholders are numbered from 1.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, syncId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAbsentFromSync.release(_stmt);
    }
  }

  @Override
  public void deleteByGroupIds(List<Long> groupIds) {
    __db.assertNotSuspendingTransaction();
    // The IN list needs one placeholder per id, so three ids give "IN (?,?,?)". The text therefore
    // changes with list size and is compiled on each call instead of being cached.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM statustype WHERE groupId IN (");
    final int _argCount = groupIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _argCount);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : groupIds) {
      // A null id is bound as NULL. In SQL, groupId IN (NULL) is never true, so it deletes
      // nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * StatusType's columns need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
