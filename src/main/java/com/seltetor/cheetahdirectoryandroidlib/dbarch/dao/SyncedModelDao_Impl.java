/*
 * Records which model rows each sync saw, keyed by sync id, and prunes those records. In
 * StatusTypeDao_Impl, deleteByAbsentFromSync keeps only statustype rows whose ids appear here for
 * the given sync. Those records must therefore be inserted before that delete runs. If
 * deleteBySyncId runs first for the same id, every statustype row is removed. Writes are
 * transactional, and the two deletes reuse cached statements.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncedModel;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SyncedModelDao_Impl extends SyncedModelDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncedModel> __insertionAdapterOfSyncedModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySyncId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSyncsOlderThan;

  public SyncedModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncedModel = new EntityInsertionAdapter<SyncedModel>(__db) {
      @Override
      public String createQuery() {
        // A row that conflicts on a key or unique constraint is replaced rather than rejected.
        return "INSERT OR REPLACE INTO `synced_model` (`sync_id`,`modelName`,`model_id`,`group_id`,`contact_id`,`second_id`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncedModel value) {
        stmt.bindLong(1, value.getSync_id());
        // A null modelName is bound as NULL, and such a row never matches a filter like modelName
        // = 'statustype'.
        if (value.getModelName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getModelName());
        }
        stmt.bindLong(3, value.getModel_id());
        stmt.bindLong(4, value.getGroup_id());
        stmt.bindLong(5, value.getContact_id());
        stmt.bindLong(6, value.getSecond_id());
      }
    };
    this.__preparedStmtOfDeleteBySyncId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This matches one sync id exactly. Compare deleteSyncsOlderThan, which removes every
        // lower id.
        final String _query = "DELETE FROM synced_model WHERE sync_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSyncsOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict, so syncId 7 removes records of syncs 1 through 6 and keeps 7
        // and later.
        final String _query = "DELETE FROM synced_model WHERE sync_id < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(SyncedModel aRole) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncedModel.insert(aRole);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<SyncedModel> modelsSynced) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncedModel.insert(modelsSynced);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBySyncId(long syncId) {
    __db.assertNotSuspendingTransaction();
    // The cached statement is borrowed here and returned in the finally block after the
    // transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySyncId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, syncId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySyncId.release(_stmt);
    }
  }

  @Override
  public void deleteSyncsOlderThan(long syncId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSyncsOlderThan.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, syncId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSyncsOlderThan.release(_stmt);
    }
  }

  /**
   * SyncedModel's columns need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
