/*
 * Stores the user's favourite contacts. sync swaps the whole table in one transaction, and the
 * other methods look up or remove a single pair of owner contact and favourite contact.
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
 * The user's favourite contacts and their default channels.
 */
@Dao
public abstract class FavoriteDao {

    /**
     * Replaces a stored favourite that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Favorite item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Favorite> items);

    @Query("DELETE FROM favorite")
    public abstract void deleteAll();

    /**
     * Replaces the stored favourites with these.
     */
    @Transaction
    public void sync(List<Favorite> favorites) {
        // Everything is deleted before the new rows go in, so favourites absent from the list
        // disappear. If the insert fails, the transaction undoes this delete.
        deleteAll();
        // A null list leaves the table empty.
        if (favorites != null) insert(favorites);
    }

    /**
     * Returns null when the pair is absent, and one row of the pair when it is duplicated.
     */
    @Query("SELECT * FROM favorite WHERE contactId = :contactId AND favoriteContactId = :favoriteContactId LIMIT 1")
    public abstract Favorite getFavorite(Long contactId, Long favoriteContactId);

    @Query("SELECT * FROM favorite WHERE favoriteId = :favoriteId")
    public abstract Favorite getFavoriteByFavoriteId(Long favoriteId);

    /**
     * Deletes every row of this owner and favourite pair.
     */
    @Query("DELETE FROM favorite WHERE contactId = :contactId AND favoriteContactId = :favoriteContactId")
    public abstract void removeByContactId(Long contactId, Long favoriteContactId);
}
