/*
 * Holds one access type as a Room row of table accesstype. The row is keyed by the pair
 * accessTypeId and groupId, so one type id can have one row per group. toSyncedModel reports that
 * same pair for sync bookkeeping.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(primaryKeys = {"accessTypeId", "groupId"}, tableName = "accesstype")
public class AccessType implements Syncable {

    public long accessTypeId;
    public long groupId;
    public String name;

    public long getAccessTypeId() {
        return accessTypeId;
    }

    public void setAccessTypeId(long accessTypeId) {
        this.accessTypeId = accessTypeId;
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
        // Passes the table name and both parts of the key; the two last places are filled with 0.
        return new SyncedModel(syncId, "accesstype", accessTypeId, groupId, 0, 0);
    }

}
