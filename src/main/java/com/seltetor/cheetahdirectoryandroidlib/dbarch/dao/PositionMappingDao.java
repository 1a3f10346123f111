/*
 * Stores the rows that map position types to position groups and deletes those the given sync did
 * not record. Pruning matches positionMappingId against the synced_model rows with model name
 * position_mapping, so a sync that recorded no mappings removes every row.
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
 * Which position types belong to which position group.
 */
@Dao
public abstract class PositionMappingDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(PositionMapping item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<PositionMapping> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM position_mapping WHERE positionMappingId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'position_mapping')")
    public abstract void deleteByAbsentFromSync(long syncId);
}
