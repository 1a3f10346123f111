/*
 * Stores contact photos, prunes them against a sync record or by contact, and reads them newest
 * first.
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
 * Contact photos.
 */
@Dao
public abstract class PhotoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Photo item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Photo> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM photo WHERE photoId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'photo')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * The newest upload comes first. photoId breaks ties between photos with the same
     * uploadDateTime, so the order does not change between calls.
     */
    @Query("SELECT * FROM photo WHERE contactId = :contactId ORDER BY uploadDateTime DESC, photoId DESC")
    public abstract List<Photo> getPhotosByContactId(Long contactId);

    /**
     * Uses the same order as getPhotosByContactId plus LIMIT 1, so it returns that list's first
     * element, or null when the contact has no photo.
     */
    @Query("SELECT * FROM photo WHERE contactId = :contactId ORDER BY uploadDateTime DESC, photoId DESC LIMIT 1")
    public abstract Photo getLatestPhotoByContactId(Long contactId);

    /**
     * Null when no photo has this id.
     */
    @Query("SELECT * FROM photo WHERE photoId = :photoId")
    public abstract Photo getPhotoByPhotoId(Long photoId);

    /**
     * Deletes every photo of the contact, whatever sync recorded it.
     */
    @Query("DELETE FROM photo WHERE contactId = :contactId")
    public abstract void removeByContactId(Long contactId);
}
