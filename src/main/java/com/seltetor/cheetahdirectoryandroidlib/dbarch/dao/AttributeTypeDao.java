/*
 * Keeps the catalogue of attribute types. The sync method only adds or replaces types and never
 * removes them; types the server stopped sending go only through deleteByAbsentFromSync or
 * deleteByGroupIds. Reads return the whole list sorted by name, or the rows that match one name
 * and category.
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
 * Attribute types.
 */
@Dao
public abstract class AttributeTypeDao {

    /**
     * On a key conflict the stored row is replaced, so a re-sent type overwrites its older copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(AttributeType item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<AttributeType> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM attributetype WHERE attributeTypeId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'attributetype')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * Removes every type that belongs to any of the listed groups.
     */
    @Query("DELETE FROM attributetype WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    /**
     * Stores the types the server sent, replacing rows with the same id.
     */
    @Transaction
    public void sync(List<AttributeType> types) {
        // A null list is ignored and leaves the table as it was.
        if (types != null) insert(types);
    }

    /**
     * Sorted by the name column.
     */
    @Query("SELECT * FROM attributetype ORDER BY name")
    public abstract List<AttributeType> getAll();

    /**
     * The category parameter is compared with the category column, and the name must match
     * exactly. Duplicate pairs come back as several rows.
     */
    @Query("SELECT * FROM attributetype WHERE name = :name AND category = :category")
    public abstract List<AttributeType> getByNameAndType(String name, String category);
}
