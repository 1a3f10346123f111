/*
 * Room entity for position_mapping: each row links a position group id to a position type id under
 * its own positionMappingId key. Syncable lets a sync record that it delivered the row.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "position_mapping")
public class PositionMapping implements Syncable {

    @PrimaryKey public long positionMappingId;
    public long positionGroupId;
    public long positionTypeId;

    public long getPositionMappingId() {
        return positionMappingId;
    }

    public void setPositionMappingId(long positionMappingId) {
        this.positionMappingId = positionMappingId;
    }

    public long getPositionGroupId() {
        return positionGroupId;
    }

    public void setPositionGroupId(long positionGroupId) {
        this.positionGroupId = positionGroupId;
    }

    public long getPositionTypeId() {
        return positionTypeId;
    }

    public void setPositionTypeId(long positionTypeId) {
        this.positionTypeId = positionTypeId;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // Only the mapping id identifies the row, so the group, contact and second slots are 0;
        // the two linked ids do not enter the record.
        return new SyncedModel(syncId, "position_mapping", positionMappingId, 0, 0, 0);
    }

}
