/*
 * Room entity for statustype, naming a status type within a group. The composite key lets one
 * statusTypeId appear in several groups.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(primaryKeys = {"statusTypeId", "groupId"}, tableName = "statustype")
public class StatusType implements Syncable {

    public long statusTypeId;
    public long groupId;
    public String name;

    public long getStatusTypeId() {
        return statusTypeId;
    }

    public void setStatusTypeId(long statusTypeId) {
        this.statusTypeId = statusTypeId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // model_id and group_id mirror the key pair; the contact and second slots stay 0.
        return new SyncedModel(syncId, "statustype", statusTypeId, groupId, 0, 0);
    }

}
