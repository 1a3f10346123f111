/*
 * Holds the account data as the row with id 1. get reads only that row and returns null when it is
 * absent, while deleteUserAccountData removes every row.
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
 * The single account row.
 */
@Dao
public abstract class UserAccountDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(UserAccountData data);

    @Query("SELECT * FROM user_account_data WHERE id = 1")
    public abstract UserAccountData get();

    @Query("DELETE FROM user_account_data")
    public abstract void deleteUserAccountData();
}
