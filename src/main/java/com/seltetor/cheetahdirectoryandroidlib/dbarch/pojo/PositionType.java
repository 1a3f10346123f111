/*
 * Room entity for position_type, keyed by (positionTypeId, groupId) so one type id can appear once
 * per group. It is offered as a filter choice and records itself in synced_model after a sync.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IFilterItem;

@Entity(primaryKeys = {"positionTypeId", "groupId"}, tableName = "position_type")
public class PositionType implements Syncable, IFilterItem {

    public long positionTypeId;
    public long groupId;
    public String name;

    public long getPositionTypeId() {
        return positionTypeId;
    }

    public void setPositionTypeId(long positionTypeId) {
        this.positionTypeId = positionTypeId;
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
    public String getFilterId() {
        // The filter id is positionTypeId alone; groupId is left out, so the same type in two
        // groups gives one filter id.
        return String.valueOf(positionTypeId);
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // model_id and group_id mirror the two key columns, so the record names exactly one row;
        // the contact and second slots stay 0.
        return new SyncedModel(syncId, "position_type", positionTypeId, groupId, 0, 0);
    }

}
