/*
 * Stores the group applications and answers lookups by type, id, group and name. Most type filters
 * compare LOWER(type), so a stored "Feed" still matches 'feed', while the IN (:types) lookups
 * compare exactly. Rows are pruned either against the synced_model record of a sync or by group.
 * The check-in admin queries return LiveData, which Room refreshes when the tables they read
 * change.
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
import com.seltetor.cheetahdirectoryandroidlib.dbarch.columnsubset.AdminAppNumTuple;

/**
 * The applications (feed, calendar, check-in, web apps...) of the user's groups.
 */
@Dao
public abstract class RApplicationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(RApplication item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<RApplication> items);

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM application WHERE applicationId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'application')")
    public abstract void deleteByAbsentFromSync(long syncId);

    @Query("DELETE FROM application WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    /**
     * The match on type ignores case; each ...ByIds variant adds an id filter and keeps the same
     * name order.
     */
    @Query("SELECT * FROM application WHERE LOWER(type) = 'feed' ORDER BY name")
    public abstract List<RApplication> loadFeedApplications();

    /**
     * Only ids that also belong to feed applications come back; an id of another type is dropped
     * without notice.
     */
    @Query("SELECT * FROM application WHERE LOWER(type) = 'feed' AND applicationId IN (:ids) ORDER BY name")
    public abstract List<RApplication> loadFeedApplicationsByIds(long[] ids);

    @Query("SELECT * FROM application WHERE LOWER(type) = 'calendar' ORDER BY name")
    public abstract List<RApplication> loadCalendarApplications();

    @Query("SELECT * FROM application WHERE LOWER(type) = 'calendar' AND applicationId IN (:ids) ORDER BY name")
    public abstract List<RApplication> loadCalendarApplicationsByIds(long[] ids);

    @Query("SELECT * FROM application WHERE LOWER(type) = 'checkin' ORDER BY name")
    public abstract List<RApplication> loadCheckInApplications();

    @Query("SELECT * FROM application WHERE LOWER(type) = 'checkin' AND applicationId IN (:ids) ORDER BY name")
    public abstract List<RApplication> loadCheckInApplicationsByIds(long[] ids);

    @Query("SELECT * FROM application WHERE LOWER(type) = LOWER(:type) ORDER BY name")
    public abstract List<RApplication> getApplicationsByAppType(String type);

    /**
     * Compares type exactly, so unlike getApplicationsByAppType each list entry must match the
     * stored case.
     */
    @Query("SELECT * FROM application WHERE type IN (:types) ORDER BY name")
    public abstract List<RApplication> getApplicationsByAppTypes(List<String> types);

    /**
     * Counts with the same case-insensitive match as getApplicationsByAppType; returns 0 when none
     * match.
     */
    @Query("SELECT COUNT(*) FROM application WHERE LOWER(type) = LOWER(:type)")
    public abstract int getApplicationsCountByAppType(String type);

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM application WHERE applicationId = :applicationId")
    public abstract RApplication getApplicationByApplicationId(long applicationId);

    /**
     * LIMIT 1 picks one row when the group has several applications of this type; returns null
     * when it has none.
     */
    @Query("SELECT * FROM application WHERE groupId = :groupId AND LOWER(type) = LOWER(:type) LIMIT 1")
    public abstract RApplication getApplicationByGroupIdAndType(Long groupId, String type);

    /**
     * This overload returns every application of the group whose type is in the list, compared
     * exactly and sorted by name.
     */
    @Query("SELECT * FROM application WHERE groupId = :groupId AND type IN (:types) ORDER BY name")
    public abstract List<RApplication> getApplicationByGroupIdAndType(Long groupId, List<String> types);

    /**
     * Both filters must hold: an application is returned only if its type is in types and its name
     * is in names.
     */
    @Query("SELECT * FROM application WHERE groupId = :groupId AND type IN (:types) AND name IN (:names) ORDER BY name")
    public abstract List<RApplication> getApplicationsByGroupIdAndTypesAndNames(Long groupId, List<String> types, List<String> names);

    /**
     * The application that processes the check-ins of a check-in application: the application itself.
     */
    @Query("SELECT * FROM application WHERE applicationId = :applicationId")
    public abstract RApplication getProcessApplicationByCheckInApplicationId(long applicationId);

    /**
     * The group's single check-in admin application, or null when it has none.
     */
    @Query("SELECT * FROM application WHERE groupId = :groupId AND LOWER(type) = 'checkin_admin' LIMIT 1")
    public abstract RApplication loadCheckInAdminApplication(Long groupId);

    /**
     * The LiveData emits again whenever the application table changes, each time with the ids of
     * the group's check-in admin applications.
     */
    @Query("SELECT applicationId FROM application WHERE groupId = :groupId AND LOWER(type) = 'checkin_admin'")
    public abstract LiveData<List<Long>> loadCheckInAdminApplications(Long groupId);

    /**
     * Two scalar subqueries make one row. appNum counts the group's check-in admin applications,
     * and itemsNum counts the check-in items with is_admin = 1 that belong to any application of
     * that group. The aliases must match AdminAppNumTuple's fields, and Room re-runs the query
     * when application or check_in_items change.
     */
    @Query("SELECT (SELECT COUNT(*) FROM application WHERE groupId = :groupId AND LOWER(type) = 'checkin_admin') AS appNum, "
            + "(SELECT COUNT(*) FROM check_in_items c JOIN application a ON a.applicationId = c.applicationId WHERE a.groupId = :groupId AND c.is_admin = 1) AS itemsNum")
    public abstract LiveData<AdminAppNumTuple> countCheckInAdminApplications(Long groupId);
}
