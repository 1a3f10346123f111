/*
 * Looks up per-group feature rows by name. Some lookups start from a group id, and others follow
 * an application or a check-in registration to its application's group. Single-row lookups return
 * null when no feature row with that name exists. The feature table is refreshed with
 * replace-on-conflict inserts or cleared with deleteAll.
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
 * Features switched on or off per group.
 */
@Dao
public abstract class FeatureDao {

    /**
     * Replaces a stored feature that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Feature item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Feature> items);

    /**
     * Removes the features of every group at once.
     */
    @Query("DELETE FROM feature")
    public abstract void deleteAll();

    /**
     * Follows registration to application to group, then picks that group's feature named
     * 'selfCheckInUUID'. With several matches, LIMIT 1 keeps one.
     */
    @Query("SELECT feature.* FROM feature JOIN application ON application.groupId = feature.groupId JOIN check_in_items c ON c.applicationId = application.applicationId WHERE c.registrationId = :registrationId AND feature.name = 'selfCheckInUUID' LIMIT 1")
    public abstract Feature getBeaconUUIDFeatureByRegistrationId(long registrationId);

    /**
     * Goes from the application to its group's 'selfcheckin_automatic_beacon' feature.
     */
    @Query("SELECT feature.* FROM feature JOIN application ON application.groupId = feature.groupId WHERE application.applicationId = :applicationId AND feature.name = 'selfcheckin_automatic_beacon' LIMIT 1")
    public abstract Feature getSelfCheckinAutomaticBeaconFeatureByApplicationId(long applicationId);

    /**
     * Goes from the application to its group's 'selfcheckin_no_gps' feature.
     */
    @Query("SELECT feature.* FROM feature JOIN application ON application.groupId = feature.groupId WHERE application.applicationId = :applicationId AND feature.name = 'selfcheckin_no_gps' LIMIT 1")
    public abstract Feature getNoGPSFeatureByApplicationId(String applicationId);

    /**
     * Looks up the same 'selfcheckin_no_gps' feature directly by group.
     */
    @Query("SELECT * FROM feature WHERE groupId = :groupId AND name = 'selfcheckin_no_gps' LIMIT 1")
    public abstract Feature getNoGPSFeatureByGroupId(Long groupId);

    @Query("SELECT * FROM feature WHERE groupId = :groupId AND name = 'hide_membership_card' LIMIT 1")
    public abstract Feature getHideMembershipCardFeature(Long groupId);

    @Query("SELECT * FROM feature WHERE groupId = :groupId AND name = 'hide_selfcheckin' LIMIT 1")
    public abstract Feature getHideSelfCheckInFeature(Long groupId);

    /**
     * Returns all features of the group that owns the application, but only while a check-in item
     * with both ids exists; otherwise the list is empty. Like all LiveData queries, it emits again
     * whenever the tables change.
     */
    @Query("SELECT feature.* FROM feature JOIN application ON application.groupId = feature.groupId JOIN check_in_items c ON c.applicationId = application.applicationId WHERE c.registrationId = :registrationId AND c.applicationId = :applicationId")
    public abstract LiveData<List<Feature>> getFeaturesByRegistrationIdLiveData(long registrationId, long applicationId);
}
