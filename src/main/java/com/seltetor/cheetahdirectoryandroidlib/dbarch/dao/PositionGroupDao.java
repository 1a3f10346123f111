/*
 * Stores position groups and prunes them either by sync or by group. It reads them sorted by name,
 * either all of them or those visible to one group.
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
 * Position groups per group.
 */
@Dao
public abstract class PositionGroupDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(PositionGroup item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<PositionGroup> items);

    /**
     * Deletes the rows whose "id-groupId" key the sync syncId did not record.
     */
    @Query("DELETE FROM position_group WHERE positionGroupId || '-' || groupId NOT IN (SELECT s.model_id || '-' || s.group_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'position_group')")
    public abstract void deleteByAbsentFromSync(long syncId);

    @Query("DELETE FROM position_group WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    /**
     * All position groups of every group, sorted by name.
     */
    @Query("SELECT * FROM position_group ORDER BY name")
    public abstract List<PositionGroup> getPositionGroups();

    /**
     * Returns the group's own rows plus those of its top-level group. For example, groupId 12 with
     * topLevelGroupId 5 returns rows with groupId 12 or 5, while a group missing from groups
     * returns only its own rows.
     */
    @Query("SELECT * FROM position_group WHERE groupId = :groupId OR groupId IN (SELECT topLevelGroupId FROM groups WHERE groupId = :groupId) ORDER BY name")
    public abstract List<PositionGroup> getPositionGroupsByGroupId(Long groupId);
}
