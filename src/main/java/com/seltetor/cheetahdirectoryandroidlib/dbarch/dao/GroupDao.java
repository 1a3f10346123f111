/*
 * Stores the group hierarchy of the user. A group is top-level when its groupId equals its
 * topLevelGroupId, and parentGroupId links each group to its direct parent. Queries walk one
 * parent level or a whole top-level tree, count members per sub-group, pick top-level groups by
 * priority and then name, and prune everything outside one tree. setIsOnForTopAndDescendants and
 * the enabled-group queries share the isGroupOn flag.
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
 * The user's groups: top-level groups and their sub-groups.
 */
@Dao
public abstract class GroupDao {

    /**
     * Replaces a stored group that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Group item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(List<Group> items);

    /**
     * Deletes only the listed groups; their sub-groups stay.
     */
    @Query("DELETE FROM groups WHERE groupId IN (:groupIds)")
    public abstract void deleteByGroupIds(List<Long> groupIds);

    /**
     * Keeps only the group groupId and the groups under it.
     */
    @Query("DELETE FROM groups WHERE groupId != :groupId AND (topLevelGroupId IS NULL OR topLevelGroupId != :groupId)")
    public abstract void deleteGroupsBesides(Long groupId);

    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    public abstract Group getGroup(Long groupId);

    /**
     * Returns null when the group is absent.
     */
    @Query("SELECT extGroupId FROM groups WHERE groupId = :groupId")
    public abstract String getExtGroupId(Long groupId);

    /**
     * Every stored group, at any level, sorted by name.
     */
    @Query("SELECT * FROM groups ORDER BY name")
    public abstract List<Group> getAllGroups();

    /**
     * Unlike getSubGroups, a group whose parentGroupId is its own id is included.
     */
    @Query("SELECT * FROM groups WHERE parentGroupId = :parentGroupId ORDER BY name")
    public abstract List<Group> getGroupsByParentGroupId(Long parentGroupId);

    /**
     * Excludes the group itself, since a top-level group can list itself as its parent.
     */
    @Query("SELECT * FROM groups WHERE parentGroupId = :groupId AND groupId != :groupId ORDER BY name")
    public abstract List<Group> getSubGroups(Long groupId);

    /**
     * The groups under the given top-level groups that the contact belongs to.
     */
    @Query("SELECT DISTINCT groups.* FROM groups JOIN groupmember ON groupmember.groupId = groups.groupId "
            + "WHERE groupmember.contactId = :contactId AND groups.topLevelGroupId IN (:topGroupIds) "
            + "AND groups.groupId NOT IN (:topGroupIds) ORDER BY groups.name")
    public abstract List<Group> getSubGroupsWithMe(Long contactId, List<Long> topGroupIds);

    /**
     * The sub-groups of a group, each with its number of members.
     */
    @Query("SELECT groups.*, (SELECT COUNT(DISTINCT gm.contactId) FROM groupmember gm WHERE gm.groupId = groups.groupId) AS mcount "
            + "FROM groups WHERE groups.parentGroupId = :groupId AND groups.groupId != :groupId ORDER BY groups.name")
    public abstract List<Group.WithMCount> getSubGroupsWithMcount(Long groupId);

    /**
     * As getSubGroupsWithMcount, for a user in several top-level groups: only the sub-groups of
     * the group's own top-level tree.
     */
    @Query("SELECT groups.*, (SELECT COUNT(DISTINCT gm.contactId) FROM groupmember gm WHERE gm.groupId = groups.groupId) AS mcount "
            + "FROM groups WHERE groups.parentGroupId = :groupId AND groups.groupId != :groupId "
            + "AND groups.topLevelGroupId = (SELECT g2.topLevelGroupId FROM groups g2 WHERE g2.groupId = :groupId) ORDER BY groups.name")
    public abstract List<Group.WithMCount> getSubGroupsWithMcountMoreThanOneTop(Long groupId);

    /**
     * Top-level groups only, ordered by priority and then by name.
     */
    @Query("SELECT * FROM groups WHERE groups.groupId = groups.topLevelGroupId ORDER BY priority, name")
    public abstract List<Group> getTopLevelGroups();

    /**
     * Same order, restricted to groups with isGroupOn set.
     */
    @Query("SELECT * FROM groups WHERE groups.groupId = groups.topLevelGroupId AND isGroupOn = 1 ORDER BY priority, name")
    public abstract List<Group> getEnabledTopLevelGroups();

    /**
     * Takes the first enabled top-level group in priority-then-name order; returns null when none
     * is enabled.
     */
    @Query("SELECT groupId FROM groups WHERE groups.groupId = groups.topLevelGroupId AND isGroupOn = 1 ORDER BY priority, name LIMIT 1")
    public abstract Long getEnabledTopLevelGroupId();

    /**
     * The ids in the same order as getTopLevelGroups.
     */
    @Query("SELECT groupId FROM groups WHERE groups.groupId = groups.topLevelGroupId ORDER BY priority, name")
    public abstract List<Long> getTopLevelGroupIds();

    /**
     * Counts the groups that are their own top-level group.
     */
    @Query("SELECT COUNT(*) FROM groups WHERE groups.groupId = groups.topLevelGroupId")
    public abstract int getTopLevelGroupsCount();

    /**
     * Top-level groups in which this contact's membership row allows photo upload; DISTINCT drops
     * duplicate memberships.
     */
    @Query("SELECT DISTINCT groups.* FROM groups JOIN groupmember ON groupmember.groupId = groups.groupId "
            + "WHERE groups.groupId = groups.topLevelGroupId AND groupmember.contactId = :contactId AND groupmember.canUploadPhoto = 1 ORDER BY groups.priority, groups.name")
    public abstract List<Group> getTopLevelGroupsWithPhotoUploadOn(Long contactId);

    /**
     * The same query as for photo upload, checked against canUploadFile instead.
     */
    @Query("SELECT DISTINCT groups.* FROM groups JOIN groupmember ON groupmember.groupId = groups.groupId "
            + "WHERE groups.groupId = groups.topLevelGroupId AND groupmember.contactId = :contactId AND groupmember.canUploadFile = 1 ORDER BY groups.priority, groups.name")
    public abstract List<Group> getTopLevelGroupsWithFileUploadOn(Long contactId);

    /**
     * Sets the flag on the group and on every group whose topLevelGroupId is this group. For a
     * sub-group id, usually only the sub-group itself changes. Example: calling it with top-level
     * group 5 with isOn false switches off 5 and its whole tree.
     */
    @Query("UPDATE groups SET isGroupOn = :isOn WHERE groupId = :groupId OR topLevelGroupId = :groupId")
    public abstract void setIsOnForTopAndDescendants(Long groupId, boolean isOn);
}
