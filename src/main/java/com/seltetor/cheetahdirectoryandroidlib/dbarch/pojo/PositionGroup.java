/*
 * Room entity for position_group, keyed by the pair (positionGroupId, groupId). It is offered as a
 * filter choice through IFilterItem and records itself for sync bookkeeping through Syncable.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IFilterItem;

@Entity(primaryKeys = {"positionGroupId", "groupId"}, tableName = "position_group")
public class PositionGroup implements Syncable, IFilterItem {

    public long positionGroupId;
    public long groupId;
    public String name;

    public long getPositionGroupId() {
        return positionGroupId;
    }

    public void setPositionGroupId(long positionGroupId) {
        this.positionGroupId = positionGroupId;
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
        // Only positionGroupId goes into the filter id, so rows that share it in different groups
        // give the same filter id.
        return String.valueOf(positionGroupId);
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // Both key columns go into the record, as model_id and group_id, so it names exactly one
        // row; the contact and second slots stay 0.
        return new SyncedModel(syncId, "position_group", positionGroupId, groupId, 0, 0);
    }

}
