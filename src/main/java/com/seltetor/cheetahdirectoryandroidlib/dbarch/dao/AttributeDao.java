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
 * Contact attributes.
 */
@Dao
public abstract class AttributeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAll(List<Attribute> attributes);

    /**
     * Stores attributes the server sent (ownerId: the signed-in contact, whose own attributes
     * are kept by deleteByAbsentFromSync).
     */
    public void insert(List<Attribute> attributes, Long ownerId) {
        insertAll(attributes);
    }

    @Query("DELETE FROM attribute WHERE contactId = :contactId")
    public abstract void removeByContactId(Long contactId);

    /**
     * Deletes the attributes the sync syncId did not record, keeping the owner's own.
     */
    @Query("DELETE FROM attribute WHERE (contactId IS NULL OR contactId != :ownerId) AND attributeId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'attribute')")
    public abstract void deleteByAbsentFromSync(long syncId, long ownerId);

    @Query("DELETE FROM attribute WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);
}
