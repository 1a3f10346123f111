/*
 * Keeps the synced_model log that the deleteByAbsentFromSync queries of the other DAOs read. Each
 * row names a model, its id and, for the per-group models, its group, all under one sync id. Rows
 * are written through insertSyncedModels and dropped either for one sync or for all older syncs.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.*;

import java.util.List;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;
import java.util.ArrayList;

/**
 * The record of which rows each sync delivered.
 */
@Dao
public abstract class SyncedModelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(SyncedModel aRole);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<SyncedModel> modelsSynced);

    @Query("DELETE FROM synced_model WHERE sync_id = :syncId")
    public abstract void deleteBySyncId(long syncId);

    /**
     * Strictly older: the given sync's own records are kept.
     */
    @Query("DELETE FROM synced_model WHERE sync_id < :syncId")
    public abstract void deleteSyncsOlderThan(long syncId);

    /**
     * Records that the sync syncId delivered these rows.
     */
    public static void insertSyncedModels(long syncId, List<? extends Syncable> rows) {
        // Null or empty input writes nothing, so callers can pass any of their lists without
        // checking them first.
        if (rows == null || rows.isEmpty()) return;
        List<SyncedModel> models = new ArrayList<>(rows.size());
        for (Syncable row : rows) {
            // Each row builds its own record through Syncable.toSyncedModel, which decides the
            // model name and ids.
            models.add(row.toSyncedModel(syncId));
        }
        // Goes through AppDatabase.shared() because the method is static. On the same database
        // instance, the insert joins a transaction already open on this thread, as in
        // GroupMemberDao.insertWithProps.
        AppDatabase.shared().syncedModelDao().insert(models);
    }
}
