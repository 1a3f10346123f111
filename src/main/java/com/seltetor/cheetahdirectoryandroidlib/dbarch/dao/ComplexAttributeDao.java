/*
 * Caches the attributes that are shown on a contact screen, joined with their type names. The
 * contact's whole set is swapped in one transaction, and the set is read back sorted by category
 * and type name.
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
 * Attributes with their type names, for the contact screen.
 */
@Dao
public abstract class ComplexAttributeDao {

    /**
     * Rows with an existing key are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAll(List<ComplexAttribute> attributes);

    /**
     * Deletes every attribute of the contact; a null contactId deletes nothing.
     */
    @Query("DELETE FROM complex_attribute WHERE contactId = :contactId")
    public abstract void removeByContactId(Long contactId);

    /**
     * Replaces the contact's attributes with these.
     */
    @Transaction
    public void insert(Long contactId, List<ComplexAttribute> attributes) {
        // Deleting first makes attributes the server no longer sends disappear. Because the method
        // runs in a transaction, a failed insert also rolls this delete back.
        removeByContactId(contactId);
        // A null list leaves the contact with no attributes at all.
        if (attributes != null) insertAll(attributes);
    }

    /**
     * Ordered by category and then by attribute type name.
     */
    @Query("SELECT * FROM complex_attribute WHERE contactId = :contactId ORDER BY category, attributeTypeName")
    public abstract List<ComplexAttribute> getComplexAttrsByContactId(Long contactId);
}
