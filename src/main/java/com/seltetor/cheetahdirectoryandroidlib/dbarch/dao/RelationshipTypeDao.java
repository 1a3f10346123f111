/*
 * Stores relationship types per group and removes them either by sync or by group. Sync pruning
 * compares the key relationshipTypeId-groupId with the model_id-group_id of the sync's records, so
 * a type is kept only in the groups the sync recorded it for. For example, type 2 stored in groups
 * 4 and 9, with only "2-4" recorded, loses its group 9 row.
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
 * Relationship types per group.
 */
@Dao
public abstract class RelationshipTypeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(RelationshipType item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<RelationshipType> items);

    /**
     * Deletes the rows whose "id-groupId" key the sync syncId did not record.
     */
    @Query("DELETE FROM relationshiptype WHERE relationshipTypeId || '-' || groupId NOT IN (SELECT s.model_id || '-' || s.group_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'relationshiptype')")
    public abstract void deleteByAbsentFromSync(long syncId);

    @Query("DELETE FROM relationshiptype WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);
}
