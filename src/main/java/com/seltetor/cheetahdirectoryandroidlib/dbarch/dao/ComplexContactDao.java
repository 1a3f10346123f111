/*
 * Serves the paged, alphabetised contact list together with its per-letter counts, and both take
 * the same five filters. Passing -1 for an id, false for favOnly or an empty string for search
 * switches that filter off. The list's first sort key and the stats' letter are the same
 * expression, so each letter's rowcount lines up with a run of rows in the paged list, as long as
 * both get identical arguments. Each *A8Hack method runs the same query, with the same parameters,
 * as its counterpart.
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
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ContactsStats;

/**
 * Contact rows of the contact list, filtered and searched.
 */
@Dao
public abstract class ComplexContactDao {

    /**
     * Replaces an existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(ComplexContact contact);

    /**
     * Returns null when no row has this contactId.
     */
    @Query("SELECT * FROM complex_contact WHERE contactId = :contactId")
    public abstract ComplexContact getComplexContact(Long contactId);

    /**
     * The contacts matching the filters (-1 / false / "" leave a filter off), by last then first name.
     */
    @Query("SELECT cc.* FROM complex_contact cc WHERE (:groupId = -1 OR cc.contactId IN (SELECT gm.contactId FROM groupmember gm JOIN groups g ON g.groupId = gm.groupId WHERE g.groupId = :groupId OR g.parentGroupId = :groupId)) "
            + "AND (:posTypeId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p WHERE p.positionTypeId = :posTypeId)) "
            + "AND (:posGroupId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p JOIN position_mapping m ON m.positionTypeId = p.positionTypeId WHERE m.positionGroupId = :posGroupId)) "
            + "AND (:favOnly = 0 OR cc.contactId IN (SELECT f.favoriteContactId FROM favorite f)) "
            + "AND (:search = '' OR cc.searchText LIKE '%' || :search || '%') "
            + "ORDER BY UPPER(SUBSTR(IFNULL(NULLIF(cc.lastName, ''), IFNULL(cc.firstName, ' ')), 1, 1)), UPPER(cc.lastName), UPPER(cc.firstName)")
    public abstract DataSource.Factory<Integer, ComplexContact> getAllContactsByAlpha(long groupId, long posTypeId, long posGroupId, boolean favOnly, String search);

    /**
     * Same filters and order as getAllContactsByAlpha. The group filter takes members of the group
     * and of its direct children, not deeper levels. favOnly takes any favourite row, whoever owns
     * it. search is a substring LIKE, case-insensitive for ASCII, in which a % or _ acts as a
     * wildcard. The sort key is the upper-cased first letter of lastName, or of firstName when
     * lastName is null or empty, or a space when both are null. Example: lastName "" and firstName
     * "anna" sorts under "A".
     */
    @Query("SELECT cc.* FROM complex_contact cc WHERE (:groupId = -1 OR cc.contactId IN (SELECT gm.contactId FROM groupmember gm JOIN groups g ON g.groupId = gm.groupId WHERE g.groupId = :groupId OR g.parentGroupId = :groupId)) "
            + "AND (:posTypeId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p WHERE p.positionTypeId = :posTypeId)) "
            + "AND (:posGroupId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p JOIN position_mapping m ON m.positionTypeId = p.positionTypeId WHERE m.positionGroupId = :posGroupId)) "
            + "AND (:favOnly = 0 OR cc.contactId IN (SELECT f.favoriteContactId FROM favorite f)) "
            + "AND (:search = '' OR cc.searchText LIKE '%' || :search || '%') "
            + "ORDER BY UPPER(SUBSTR(IFNULL(NULLIF(cc.lastName, ''), IFNULL(cc.firstName, ' ')), 1, 1)), UPPER(cc.lastName), UPPER(cc.firstName)")
    public abstract DataSource.Factory<Integer, ComplexContact> getAllContactsByAlphaA8Hack(long groupId, long posTypeId, long posGroupId, boolean favOnly, String search);

    /**
     * One row per initial letter of the filtered list, with its row count.
     */
    @Query("SELECT UPPER(SUBSTR(IFNULL(NULLIF(cc.lastName, ''), IFNULL(cc.firstName, ' ')), 1, 1)) AS letter, COUNT(*) AS rowcount, 0 AS position FROM complex_contact cc WHERE (:groupId = -1 OR cc.contactId IN (SELECT gm.contactId FROM groupmember gm JOIN groups g ON g.groupId = gm.groupId WHERE g.groupId = :groupId OR g.parentGroupId = :groupId)) "
            + "AND (:posTypeId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p WHERE p.positionTypeId = :posTypeId)) "
            + "AND (:posGroupId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p JOIN position_mapping m ON m.positionTypeId = p.positionTypeId WHERE m.positionGroupId = :posGroupId)) "
            + "AND (:favOnly = 0 OR cc.contactId IN (SELECT f.favoriteContactId FROM favorite f)) "
            + "AND (:search = '' OR cc.searchText LIKE '%' || :search || '%') "
            + "GROUP BY letter ORDER BY letter")
    public abstract LiveData<List<ContactsStats>> getContactsStats(long groupId, long posTypeId, long posGroupId, boolean favOnly, String search);

    /**
     * Same query as getContactsStats. The letter expression matches the list's first sort key, so
     * the counts add up to the list's length. Example: contacts Berg, Brown and adams give ("A",1)
     * and ("B",2). position always comes back as 0.
     */
    @Query("SELECT UPPER(SUBSTR(IFNULL(NULLIF(cc.lastName, ''), IFNULL(cc.firstName, ' ')), 1, 1)) AS letter, COUNT(*) AS rowcount, 0 AS position FROM complex_contact cc WHERE (:groupId = -1 OR cc.contactId IN (SELECT gm.contactId FROM groupmember gm JOIN groups g ON g.groupId = gm.groupId WHERE g.groupId = :groupId OR g.parentGroupId = :groupId)) "
            + "AND (:posTypeId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p WHERE p.positionTypeId = :posTypeId)) "
            + "AND (:posGroupId = -1 OR cc.contactId IN (SELECT p.contactId FROM position p JOIN position_mapping m ON m.positionTypeId = p.positionTypeId WHERE m.positionGroupId = :posGroupId)) "
            + "AND (:favOnly = 0 OR cc.contactId IN (SELECT f.favoriteContactId FROM favorite f)) "
            + "AND (:search = '' OR cc.searchText LIKE '%' || :search || '%') "
            + "GROUP BY letter ORDER BY letter")
    public abstract LiveData<List<ContactsStats>> getContactsStatsA8Hack(long groupId, long posTypeId, long posGroupId, boolean favOnly, String search);
}
