/*
 * Stores position types per group, prunes them by sync or by group, and reads them sorted by name.
 * Sync pruning uses a key built from the type id and the group id, so a type is kept per group.
 * For example, type 7 in group 3 gives the key "7-3" and survives only if the sync recorded
 * model_id 7 with group_id 3.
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
 * Position types per group.
 */
@Dao
public abstract class PositionTypeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(PositionType item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<PositionType> items);

    /**
     * Deletes the rows whose "id-groupId" key the sync syncId did not record.
     */
    @Query("DELETE FROM position_type WHERE positionTypeId || '-' || groupId NOT IN (SELECT s.model_id || '-' || s.group_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'position_type')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * Removes the types of the listed groups, regardless of sync.
     */
    @Query("DELETE FROM position_type WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    @Query("SELECT * FROM position_type ORDER BY name")
    public abstract List<PositionType> getPositionTypes();

    /**
     * The group's own types plus those of its top-level group, merged and sorted by name.
     */
    @Query("SELECT * FROM position_type WHERE groupId = :groupId OR groupId IN (SELECT topLevelGroupId FROM groups WHERE groupId = :groupId) ORDER BY name")
    public abstract List<PositionType> getPositionTypesByGroupId(Long groupId);
}
