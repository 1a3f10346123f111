/*
 * Holds the check-in registrations of each application and serves the two calendar-style lists
 * built from them. The full list pages items together with one header row per day, and the admin
 * list pages only is_admin items with no headers. Each list has a matching stats query that counts
 * rows per day, and a scroll-position query that must count rows exactly as that list lays them
 * out. The day key is always the first ten characters of date, falling back to date_utc when date
 * is null.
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
 * Check-in registrations of the self check-in applications.
 */
@Dao
public abstract class CheckInItemDao {

    /**
     * Replaces a stored item that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(CheckInItem item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<CheckInItem> items);

    /**
     * Updates the row that has the same primary key; nothing is inserted when no row matches.
     */
    @Update
    public abstract void update(CheckInItem item);

    /**
     * Clears all items of one application before a fresh load.
     */
    @Query("DELETE FROM check_in_items WHERE applicationId = :applicationId")
    public abstract void deleteByApplicationId(long applicationId);

    /**
     * Ordered by the raw date column, so SQLite puts rows with a null date first.
     */
    @Query("SELECT * FROM check_in_items WHERE applicationId = :applicationId ORDER BY date")
    public abstract List<CheckInItem> loadCheckInItems(long applicationId);

    /**
     * Returns null when no item has this registrationId.
     */
    @Query("SELECT * FROM check_in_items WHERE registrationId = :registrationId LIMIT 1")
    public abstract CheckInItem getCheckInItem(long registrationId);

    /**
     * Joins each item to its application, keeping admin items of applications in the given group.
     */
    @Query("SELECT c.* FROM check_in_items c JOIN application a ON a.applicationId = c.applicationId "
            + "WHERE a.groupId = :groupId AND c.is_admin = 1 ORDER BY c.date")
    public abstract List<CheckInItem> getCheckInAdminItems(long groupId);

    /**
     * The LiveData emits again whenever the table changes, and emits null when the pair is absent.
     */
    @Query("SELECT * FROM check_in_items WHERE registrationId = :registrationId AND applicationId = :applicationId LIMIT 1")
    public abstract LiveData<CheckInItem> getCheckInItemLD(long registrationId, long applicationId);

    /**
     * Emits null both when the pair is absent and when the item is not an admin item.
     */
    @Query("SELECT * FROM check_in_items WHERE registrationId = :registrationId AND applicationId = :applicationId AND is_admin = 1 LIMIT 1")
    public abstract LiveData<CheckInItem> getCheckInAdminItemLD(long registrationId, long applicationId);

    /**
     * The row of the registration in the list by date (the items and date headers before it); -1 when it is not there.
     */
    @Query("SELECT CASE WHEN EXISTS (SELECT 1 FROM check_in_items WHERE registrationId = :registrationId) "
            + "THEN (SELECT COUNT(*) FROM check_in_items c WHERE IFNULL(c.date, c.date_utc) < "
            + "(SELECT IFNULL(date, date_utc) FROM check_in_items WHERE registrationId = :registrationId LIMIT 1)) "
            + "+ (SELECT COUNT(DISTINCT SUBSTR(IFNULL(c.date, c.date_utc), 1, 10)) FROM check_in_items c WHERE SUBSTR(IFNULL(c.date, c.date_utc), 1, 10) <= "
            + "(SELECT SUBSTR(IFNULL(date, date_utc), 1, 10) FROM check_in_items WHERE registrationId = :registrationId LIMIT 1)) ELSE -1 END")
    public abstract int getScrollPositionOf(long registrationId);

    /**
     * Counts only earlier admin items and adds no headers, because the admin list has no header
     * rows. Example: admin items at times t1 < t2 < t3, asking for t3 → 2. The date is looked up
     * by registrationId alone once the admin row is known to exist.
     */
    @Query("SELECT CASE WHEN EXISTS (SELECT 1 FROM check_in_items WHERE registrationId = :registrationId AND is_admin = 1) "
            + "THEN (SELECT COUNT(*) FROM check_in_items c WHERE c.is_admin = 1 AND IFNULL(c.date, c.date_utc) < "
            + "(SELECT IFNULL(date, date_utc) FROM check_in_items WHERE registrationId = :registrationId LIMIT 1)) ELSE -1 END")
    public abstract int getAdminScrollPositionOf(long registrationId);

    /**
     * One item of these applications that needs a beacon (and so is hidden without one).
     */
    @Query("SELECT * FROM check_in_items WHERE applicationId IN (:applicationIds) AND require_check_in_beacon = 1 LIMIT 1")
    public abstract List<CheckInItem> loadHiddenLimitOne(long[] applicationIds);

    /** The items by date, each date's items after a header row (ord_type 'A': the day's first item). */
    @Query("SELECT c.*, SUBSTR(IFNULL(c.date, c.date_utc), 1, 10) AS main_date, c.date_utc AS utc_date, IFNULL(c.date, c.date_utc) AS non_null_date, 'B' AS ord_type FROM check_in_items c "
            + "UNION ALL SELECT c.*, SUBSTR(IFNULL(c.date, c.date_utc), 1, 10) AS main_date, c.date_utc AS utc_date, MIN(IFNULL(c.date, c.date_utc)) AS non_null_date, 'A' AS ord_type FROM check_in_items c "
            + "GROUP BY main_date ORDER BY main_date, ord_type, non_null_date")
    public abstract DataSource.Factory<Integer, CheckInItem.WithCalPagingInfo> getAllItemsByDate();

    /**
     * Each day's rowcount is its item count plus 1, for the header row that getAllItemsByDate
     * adds. Example: a day with three items → 4. position and header_index come back as 0.
     */
    @Query("SELECT SUBSTR(IFNULL(date, date_utc), 1, 10) AS main_date, COUNT(*) + 1 AS rowcount, 0 AS position, 0 AS header_index "
            + "FROM check_in_items GROUP BY main_date ORDER BY main_date")
    public abstract LiveData<List<CalendarStats>> getCalendarStats();

    /** The admin list: the items the user runs, by date. */
    @Query("SELECT c.*, SUBSTR(IFNULL(c.date, c.date_utc), 1, 10) AS main_date, c.date_utc AS utc_date, IFNULL(c.date, c.date_utc) AS non_null_date FROM check_in_items c WHERE c.is_admin = 1 ORDER BY non_null_date")
    public abstract DataSource.Factory<Integer, CheckInItem.WithCalPagingInfo> getAllAdminItemsByDate();

    /**
     * Unlike getCalendarStats, there is no +1, because the admin list has no headers. Example: a
     * day with three admin items → 3.
     */
    @Query("SELECT SUBSTR(IFNULL(date, date_utc), 1, 10) AS main_date, COUNT(*) AS rowcount, 0 AS position, 0 AS header_index "
            + "FROM check_in_items WHERE is_admin = 1 GROUP BY main_date ORDER BY main_date")
    public abstract LiveData<List<CalendarStats>> getAdminCalendarStats();
}
