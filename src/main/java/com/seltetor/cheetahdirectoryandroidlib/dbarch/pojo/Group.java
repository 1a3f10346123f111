/*
 * Maps one row of the groups table, keyed by a non-null groupId, and also serves as a filter item
 * and a syncable row. Most fields are stored columns with plain accessors; membersCount is marked
 * @Ignore, so it is never stored and stays 0 unless set. The nested WithMCount carries a group
 * together with a member count returned by a query.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IFilterItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;
import androidx.room.Embedded;

@Entity(tableName = "groups")
public class Group implements Syncable, IFilterItem {

    @PrimaryKey @androidx.annotation.NonNull public Long groupId;
    public String extGroupId;
    public String name;
    public String description;
    public String type;
    public Long parentGroupId;
    public Long topLevelGroupId;
    public Long photoId;
    public String organizationId;
    public String homepage;
    public String status;
    public String menuItems;
    public Long priority;
    public boolean isGroupOn;
    /**
     * Lives only in memory; WithMCount.mcount holds the queried count, and nothing in this class
     * copies one into the other.
     */
    @Ignore public int membersCount;

    /**
     * The filter id is the group id as text, so 123 gives "123" and a null groupId gives the
     * string "null".
     */
    public String getFilterId() {
        return String.valueOf(groupId);
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getExtGroupId() {
        return extGroupId;
    }

    public void setExtGroupId(String extGroupId) {
        this.extGroupId = extGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public Long getTopLevelGroupId() {
        return topLevelGroupId;
    }

    public void setTopLevelGroupId(Long topLevelGroupId) {
        this.topLevelGroupId = topLevelGroupId;
    }

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(String menuItems) {
        this.menuItems = menuItems;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public boolean isGroupOn() {
        return isGroupOn;
    }

    public void setIsGroupOn(boolean isGroupOn) {
        this.isGroupOn = isGroupOn;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    /**
     * New groups start switched on; when Room loads a row it then sets the stored value over this
     * default.
     */
    public Group() {
        isGroupOn = true;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // The group id goes in both the row-id slot and the group slot, and 0 fills the slot where
        // Contact and GroupMember put a contact id.
        return new SyncedModel(syncId, "groups", groupId, groupId, 0, 0);
    }

    /**
     * A group with the number of its members.
     */
    public static class WithMCount {
        @Embedded
        public Group group;
        public int mcount;
    }

}
