/*
 * Keeps the list of joinable groups as a full replacement: sync clears the table and inserts the
 * new list inside one transaction.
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
 * Groups the user may join.
 */
@Dao
public abstract class NewSpotDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(NewSpot item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<NewSpot> items);

    @Query("DELETE FROM new_spots")
    public abstract void deleteAll();

    /**
     * Replaces the stored list with this one.
     */
    @Transaction
    public void sync(List<NewSpot> spots) {
        // Clearing first drops every spot that is missing from the new list. A null list leaves
        // the table empty, and a failing insert rolls the delete back.
        deleteAll();
        if (spots != null) insert(spots);
    }
}
