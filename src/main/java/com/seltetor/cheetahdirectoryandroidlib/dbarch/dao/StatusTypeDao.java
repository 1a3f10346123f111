/*
 * Stores status types per group and clears them wholesale, by group, or by sync. Sync pruning
 * compares the composite key statusTypeId-groupId with the sync's model_id-group_id records, so a
 * type survives only in the groups where the sync recorded it.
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

/**
 * Member status types per group.
 */
@Dao
public abstract class StatusTypeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(StatusType item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<StatusType> items);

    /**
     * Clears the whole table, unlike deleteByGroupIds, which keeps the types of other groups.
     */
    @Query("DELETE FROM statustype")
    public abstract void removeAllData();

    /**
     * Deletes the rows whose "id-groupId" key the sync syncId did not record.
     */
    @Query("DELETE FROM statustype WHERE statusTypeId || '-' || groupId NOT IN (SELECT s.model_id || '-' || s.group_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'statustype')")
    public abstract void deleteByAbsentFromSync(long syncId);

    @Query("DELETE FROM statustype WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);
}
