/*
 * Writes group membership rows together with their relationships and attribute-group rows. It
 * prunes memberships by sync or by group, and it reads memberships in top-level groups.
 * insertWithProps gathers the three kinds of rows from GroupMemberAndProps items, inserts them,
 * and records each row in synced_model under the given sync; deleteByAbsentFromSync later compares
 * the table against those records. A top-level group is a groups row whose groupId equals its
 * topLevelGroupId, and both membership reads join through that rule.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.*;

import java.util.List;
import java.util.ArrayList;

/**
 * Group memberships, with the members' relationships and attribute privacy.
 */
@Dao
public abstract class GroupMemberDao {

    /**
     * A member's external user id with the external id of the top-level group.
     */
    public static class ExtUserGroup {
        /**
         * Room fills both fields from the query's column aliases extUserId and extGroupId, so
         * renaming a field means changing its alias too.
         */
        public String extUserId;
        public String extGroupId;

        public String getExtUserId() {
            return extUserId;
        }

        public String getExtGroupId() {
            return extGroupId;
        }
    }

    /**
     * REPLACE overwrites a stored row that has the same primary key instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<GroupMember> members);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertRelationships(List<Relationship> relationships);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAttributeGroups(List<AttributeGroup> attributeGroups);

    /**
     * Stores the members with their relationships and attribute privacy rows, and records them
     * as delivered by the sync syncId.
     */
    @Transaction
    public void insertWithProps(long syncId, List<GroupMemberAndProps> members) {
        // Members, relationships and attribute groups are flattened into three lists. A null part
        // of an item is skipped, so an item with no member still contributes its relationships and
        // attribute groups.
        List<GroupMember> rows = new ArrayList<>();
        List<Relationship> relationships = new ArrayList<>();
        List<AttributeGroup> attrGroups = new ArrayList<>();
        for (GroupMemberAndProps item : members) {
            if (item.member != null) rows.add(item.member);
            if (item.relationships != null) relationships.addAll(item.relationships);
            if (item.attrGroups != null) attrGroups.addAll(item.attrGroups);
        }
        // The rows are written before their sync records, all inside this method's transaction; an
        // empty list inserts nothing.
        insert(rows);
        insertRelationships(relationships);
        insertAttributeGroups(attrGroups);
        // insertSyncedModels returns early on an empty list, so a batch without relationships
        // records no relationship rows for this sync.
        SyncedModelDao.insertSyncedModels(syncId, rows);
        SyncedModelDao.insertSyncedModels(syncId, relationships);
        SyncedModelDao.insertSyncedModels(syncId, attrGroups);
    }

    @Delete
    public abstract void delete(List<GroupMember> members);

    @Query("DELETE FROM groupmember")
    public abstract void deleteAll();

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM groupmember WHERE groupMemberId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'groupmember')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * Removes the memberships of the listed groups, whatever sync recorded them.
     */
    @Query("DELETE FROM groupmember WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    /**
     * Only memberships in top-level groups (groupId equal to topLevelGroupId) match, so the same
     * contacts' memberships in subgroups are left out.
     */
    @Query("SELECT groupmember.* FROM groupmember JOIN groups ON groups.groupId = groupmember.groupId "
            + "WHERE groups.groupId = groups.topLevelGroupId AND groupmember.contactId IN (:contactIds)")
    public abstract List<GroupMember> getTopGroupMembersByContactIds(Long[] contactIds);

    /**
     * The contact's membership in the top-level group of groupId; null when it has none.
     */
    @Query("SELECT gm.extUserId AS extUserId, top.extGroupId AS extGroupId FROM groups g "
            + "JOIN groups top ON top.groupId = g.topLevelGroupId "
            + "JOIN groupmember gm ON gm.groupId = top.groupId "
            + "WHERE g.groupId = :groupId AND gm.contactId = :contactId LIMIT 1")
    public abstract ExtUserGroup getExtUserIdFromTopLevelGroupMember(Long contactId, Long groupId);
}
