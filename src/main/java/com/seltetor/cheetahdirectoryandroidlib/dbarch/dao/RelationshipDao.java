/*
 * Stores relationships between members and deletes those the given sync did not record, matching
 * relationshipId against the synced_model rows with model name relationship.
 * GroupMemberDao.insertWithProps also writes this table and records its rows for the sync.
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
 * Relationships between members.
 */
@Dao
public abstract class RelationshipDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Relationship item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Relationship> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM relationship WHERE relationshipId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'relationship')")
    public abstract void deleteByAbsentFromSync(long syncId);
}
