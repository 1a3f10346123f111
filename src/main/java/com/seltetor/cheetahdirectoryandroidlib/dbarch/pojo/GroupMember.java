/*
 * Maps one membership row in groupmember, tying a contact to a group under its own groupMemberId,
 * with upload permissions and access and status type ids. Every id here is a primitive long, so an
 * unset one reads as 0 rather than null. toSyncedModel passes both the group id and the contact id
 * to the sync record.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "groupmember")
public class GroupMember implements Syncable {

    @PrimaryKey public long groupMemberId;
    public long groupId;
    public long contactId;
    public String extUserId;
    public boolean canUploadPhoto;
    public boolean canUploadFile;
    public long accessTypeId;
    public long statusTypeId;

    public long getGroupMemberId() {
        return groupMemberId;
    }

    public void setGroupMemberId(long groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getExtUserId() {
        return extUserId;
    }

    public void setExtUserId(String extUserId) {
        this.extUserId = extUserId;
    }

    public boolean isCanUploadPhoto() {
        return canUploadPhoto;
    }

    public void setCanUploadPhoto(boolean canUploadPhoto) {
        this.canUploadPhoto = canUploadPhoto;
    }

    public boolean isCanUploadFile() {
        return canUploadFile;
    }

    public void setCanUploadFile(boolean canUploadFile) {
        this.canUploadFile = canUploadFile;
    }

    public long getAccessTypeId() {
        return accessTypeId;
    }

    public void setAccessTypeId(long accessTypeId) {
        this.accessTypeId = accessTypeId;
    }

    public long getStatusTypeId() {
        return statusTypeId;
    }

    public void setStatusTypeId(long statusTypeId) {
        this.statusTypeId = statusTypeId;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // Row id first, then the group id and contact id in the same slots Group and Contact use
        // for theirs, with the last argument 0 as in Group, Contact and Photo.
        return new SyncedModel(syncId, "groupmember", groupMemberId, groupId, contactId, 0);
    }

}
