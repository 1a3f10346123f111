/*
 * Stores one statistics row per sync run and reads the row with the latest startStamp.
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
 * One row per sync run.
 */
@Dao
public abstract class SyncStatsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(SyncStats stats);

    /**
     * Null when no sync has been stored; when two rows share the latest startStamp, SQLite chooses
     * between them.
     */
    @Query("SELECT sync_stats.* FROM sync_stats ORDER BY sync_stats.startStamp DESC LIMIT 1")
    public abstract SyncStats getLastSyncStats();
}
