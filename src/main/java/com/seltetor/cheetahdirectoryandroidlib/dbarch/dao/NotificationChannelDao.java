/*
 * Stores notification channels, replacing rows with the same key, and reads all of them sorted by
 * name.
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
 * Push notification channels of the user's groups.
 */
@Dao
public abstract class NotificationChannelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(NotificationChannel item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<NotificationChannel> items);

    /**
     * Returns every channel sorted by name; an empty table gives an empty list.
     */
    @Query("SELECT * FROM notification_channels ORDER BY name")
    public abstract List<NotificationChannel> getAll();
}
