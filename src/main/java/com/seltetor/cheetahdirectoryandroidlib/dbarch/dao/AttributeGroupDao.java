/*
 * Stores per-group privacy rows for contact attributes, prunes the rows a given sync did not
 * record, and reads back the groups a contact marked private. Both insert overloads replace any
 * row that has the same key.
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
 * Per-group privacy of a contact's attributes.
 */
@Dao
public abstract class AttributeGroupDao {

    /**
     * A row whose key already exists is deleted and re-inserted instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(AttributeGroup item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<AttributeGroup> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM attributegroup WHERE attributeGroupId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'attributegroup')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * Only rows with isPrivate set to 1 are returned. A null contactId matches nothing, because "=
     * NULL" is never true in SQL, so the list comes back empty.
     */
    @Query("SELECT * FROM attributegroup WHERE contactId = :contactId AND isPrivate = 1")
    public abstract List<AttributeGroup> getPrivateAttributes(Long contactId);
}
