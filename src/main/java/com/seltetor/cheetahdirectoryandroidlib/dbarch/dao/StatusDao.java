/*
 * Inserts status rows singly or as a list; a row with an existing primary key replaces the stored
 * one.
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
 * Statuses of the user in each group.
 */
@Dao
public abstract class StatusDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Status item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Status> items);
}
