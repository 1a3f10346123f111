/*
 * Caches the items of several kinds of application in app_items_cache, told apart by
 * application_type, which is compared in lower case. Feed queries order by date_utc with the
 * newest first. Calendar queries group events by day, taking the first ten characters of date, or
 * of date_utc when date is null. getAllItemsByDate puts one header row before each day's events.
 * getCalendarStats counts the same rows per day. The calendar getScrollPositionOf adds the earlier
 * events to the number of days up to the item's day. For example, with two events on day one, the
 * first event of day two sits at row 2 + 2 = 4, after header, event, event and header. All of
 * these take -1 as any group, '' as any text or date, and mineOnly for registered events only.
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
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats;

/**
 * Cached items of the feed, calendar and other item-list applications.
 */
@Dao
public abstract class AppSubItemDao {

    /**
     * With REPLACE, inserting an item whose id already exists overwrites the cached row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(AppSubItem item);

    /**
     * Uses the same REPLACE rule as the single insert, so a list may freely contain items that are
     * already cached.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<AppSubItem> items);

    /**
     * Room matches the row by primary key, so an item that was never inserted changes nothing.
     */
    @Update
    public abstract void updateSubItem(AppSubItem item);

    /**
     * Removes every cached item of one application, of whatever type.
     */
    @Query("DELETE FROM app_items_cache WHERE applicationId = :applicationId")
    public abstract void deleteBy(long applicationId);

    /**
     * Sorts ascending by date, and SQLite places items with a null date first.
     */
    @Query("SELECT * FROM app_items_cache WHERE applicationId = :applicationId ORDER BY date")
    public abstract List<AppSubItem> loadAppSubItems(long applicationId);

    /**
     * Returns null when no cached item has this id.
     */
    @Query("SELECT * FROM app_items_cache WHERE id = :id LIMIT 1")
    public abstract AppSubItem loadItem(String id);

    /**
     * Returns each distinct non-null group name that feed items were posted to, sorted
     * alphabetically. These are the options of the feed's group filter.
     */
    @Query("SELECT DISTINCT postedToGroupName FROM app_items_cache WHERE LOWER(application_type) = 'feed' AND postedToGroupName IS NOT NULL ORDER BY postedToGroupName")
    public abstract List<String> loadFeedSubGroups();

    /**
     * Same as above, but only for items of the given applications.
     */
    @Query("SELECT DISTINCT postedToGroupName FROM app_items_cache WHERE LOWER(application_type) = 'feed' AND postedToGroupName IS NOT NULL AND applicationId IN (:applicationIds) ORDER BY postedToGroupName")
    public abstract List<String> loadFeedSubGroups(long[] applicationIds);

    /**
     * Returns the distinct non-null item types that occur in feed items, sorted.
     */
    @Query("SELECT DISTINCT type FROM app_items_cache WHERE LOWER(application_type) = 'feed' AND type IS NOT NULL ORDER BY type")
    public abstract List<String> loadSpotAppTypes();

    /**
     * Same as above, but limited to the given applications' items.
     */
    @Query("SELECT DISTINCT type FROM app_items_cache WHERE LOWER(application_type) = 'feed' AND type IS NOT NULL AND applicationId IN (:applicationIds) ORDER BY type")
    public abstract List<String> loadSpotAppTypes(long[] applicationIds);

    /**
     * The row of the item in the feed (newest first); -1 when it is not there.
     */
    @Query("SELECT CASE WHEN EXISTS (SELECT 1 FROM app_items_cache WHERE id = :id) "
            + "THEN (SELECT COUNT(*) FROM app_items_cache a WHERE LOWER(a.application_type) = 'feed' AND a.date_utc > "
            + "(SELECT date_utc FROM app_items_cache WHERE id = :id LIMIT 1)) ELSE -1 END")
    public abstract int getScrollPositionOf(String id);

    /**
     * The row of the item in the filtered calendar list; -1 when it is not there.
     */
    @Query("SELECT CASE WHEN EXISTS (SELECT 1 FROM app_items_cache WHERE id = :id) "
            + "THEN (SELECT COUNT(*) FROM app_items_cache a WHERE LOWER(a.application_type) = 'calendar' AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:subType = '' OR LOWER(a.sub_type) LIKE '%' || :subType || '%' OR LOWER(a.name) LIKE '%' || :subType || '%') "
            + "AND (:dateFrom = '' OR a.date >= :dateFrom) AND (:dateTo = '' OR a.date <= :dateTo) "
            + "AND (:mineOnly = 0 OR a.is_registered = 1) "
            + "AND IFNULL(a.date, a.date_utc) < (SELECT IFNULL(date, date_utc) FROM app_items_cache WHERE id = :id LIMIT 1)) "
            + "+ (SELECT COUNT(DISTINCT SUBSTR(IFNULL(a.date, a.date_utc), 1, 10)) FROM app_items_cache a WHERE LOWER(a.application_type) = 'calendar' AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:subType = '' OR LOWER(a.sub_type) LIKE '%' || :subType || '%' OR LOWER(a.name) LIKE '%' || :subType || '%') "
            + "AND (:dateFrom = '' OR a.date >= :dateFrom) AND (:dateTo = '' OR a.date <= :dateTo) "
            + "AND (:mineOnly = 0 OR a.is_registered = 1)  "
            + "AND SUBSTR(IFNULL(a.date, a.date_utc), 1, 10) <= (SELECT SUBSTR(IFNULL(date, date_utc), 1, 10) FROM app_items_cache WHERE id = :id LIMIT 1)) ELSE -1 END")
    public abstract int getScrollPositionOf(String id, long groupId, String subType, String dateFrom, String dateTo, boolean mineOnly);

    /** The events by date, each date's events after a header row (ord_type 'A': the day's first event). */
    @Query("SELECT a.*, SUBSTR(IFNULL(a.date, a.date_utc), 1, 10) AS main_date, a.date_utc AS utc_date, IFNULL(a.date, a.date_utc) AS non_null_date, 'B' AS ord_type "
            + "FROM app_items_cache a WHERE LOWER(a.application_type) = 'calendar' AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:subType = '' OR LOWER(a.sub_type) LIKE '%' || :subType || '%' OR LOWER(a.name) LIKE '%' || :subType || '%') "
            + "AND (:dateFrom = '' OR a.date >= :dateFrom) AND (:dateTo = '' OR a.date <= :dateTo) "
            + "AND (:mineOnly = 0 OR a.is_registered = 1) "
            + "UNION ALL SELECT a.*, SUBSTR(IFNULL(a.date, a.date_utc), 1, 10) AS main_date, a.date_utc AS utc_date, MIN(IFNULL(a.date, a.date_utc)) AS non_null_date, 'A' AS ord_type "
            + "FROM app_items_cache a WHERE LOWER(a.application_type) = 'calendar' AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:subType = '' OR LOWER(a.sub_type) LIKE '%' || :subType || '%' OR LOWER(a.name) LIKE '%' || :subType || '%') "
            + "AND (:dateFrom = '' OR a.date >= :dateFrom) AND (:dateTo = '' OR a.date <= :dateTo) "
            + "AND (:mineOnly = 0 OR a.is_registered = 1) "
            + "GROUP BY main_date ORDER BY main_date, ord_type, non_null_date")
    public abstract DataSource.Factory<Integer, AppSubItem.WithCalPagingInfo> getAllItemsByDate(long groupId, String subType, String dateFrom, String dateTo, boolean mineOnly);

    /**
     * Counts each day's events plus one for that day's header row, using the same filters as
     * getAllItemsByDate. For example, a day with three matching events gets a rowcount of 4. The
     * query always returns position and header_index as 0.
     */
    @Query("SELECT SUBSTR(IFNULL(a.date, a.date_utc), 1, 10) AS main_date, COUNT(*) + 1 AS rowcount, 0 AS position, 0 AS header_index "
            + "FROM app_items_cache a WHERE LOWER(a.application_type) = 'calendar' AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:subType = '' OR LOWER(a.sub_type) LIKE '%' || :subType || '%' OR LOWER(a.name) LIKE '%' || :subType || '%') "
            + "AND (:dateFrom = '' OR a.date >= :dateFrom) AND (:dateTo = '' OR a.date <= :dateTo) "
            + "AND (:mineOnly = 0 OR a.is_registered = 1) "
            + "GROUP BY main_date ORDER BY main_date")
    public abstract LiveData<List<CalendarStats>> getCalendarStats(long groupId, String subType, String dateFrom, String dateTo, boolean mineOnly);

    /**
     * The feed's items, newest first: of the given applications (all feed applications when
     * allApps), of a group (-1 for any), posted to a group name and of a type ('' for any).
     */
    @Query("SELECT * FROM app_items_cache a WHERE LOWER(a.application_type) = 'feed' "
            + "AND (:allApps = 1 OR a.applicationId IN (:appIds)) AND (:groupId = -1 OR a.groupId = :groupId) "
            + "AND (:groupFilter = '' OR a.postedToGroupName = :groupFilter) AND (:typeFilter = '' OR a.type = :typeFilter) "
            + "ORDER BY a.date_utc DESC")
    public abstract DataSource.Factory<Integer, AppSubItem> getFeedItems(boolean allApps, long[] appIds, long groupId, String groupFilter, String typeFilter);
}
