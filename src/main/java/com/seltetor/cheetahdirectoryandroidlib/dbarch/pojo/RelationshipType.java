/*
 * Room entity for relationshiptype, naming a relationship type within a group. The key
 * (relationshipTypeId, groupId) lets the same type id exist once per group.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(primaryKeys = {"relationshipTypeId", "groupId"}, tableName = "relationshiptype")
public class RelationshipType implements Syncable {

    public long relationshipTypeId;
    public long groupId;
    public String name;

    public long getRelationshipTypeId() {
        return relationshipTypeId;
    }

    public void setRelationshipTypeId(long relationshipTypeId) {
        this.relationshipTypeId = relationshipTypeId;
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
        // The model name equals the table name, and model_id and group_id copy the two key
        // columns.
        return new SyncedModel(syncId, "relationshiptype", relationshipTypeId, groupId, 0, 0);
    }

}
