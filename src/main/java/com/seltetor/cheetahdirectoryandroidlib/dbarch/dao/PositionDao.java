/*
 * Inserts contact positions one at a time or as a list; a row whose primary key already exists is
 * replaced rather than rejected.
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
 * The positions contacts hold.
 */
@Dao
public abstract class PositionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Position item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Position> items);
}
