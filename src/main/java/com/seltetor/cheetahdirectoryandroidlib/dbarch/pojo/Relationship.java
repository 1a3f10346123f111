/*
 * Room entity for the relationship table: each row, keyed by relationshipId, links a contact to a
 * related contact within a group under a relationship type and carries a parent flag. Syncable
 * lets a sync record that it delivered the row.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "relationship")
public class Relationship implements Syncable {

    /**
     * Sole primary key; the type, contact and group ids are plain columns with no key or foreign
     * key declared here.
     */
    @PrimaryKey public long relationshipId;
    public long relationshipTypeId;
    public long contactId;
    public long groupId;
    public long relatedContactId;
    public boolean parent;

    public long getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(long relationshipId) {
        this.relationshipId = relationshipId;
    }

    public long getRelationshipTypeId() {
        return relationshipTypeId;
    }

    public void setRelationshipTypeId(long relationshipTypeId) {
        this.relationshipTypeId = relationshipTypeId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getRelatedContactId() {
        return relatedContactId;
    }

    public void setRelatedContactId(long relatedContactId) {
        this.relatedContactId = relatedContactId;
    }

    public boolean isParent() {
        return parent;
    }

    public void setParent(boolean parent) {
        this.parent = parent;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // Records relationshipId, groupId and contactId; relatedContactId and the type id do not
        // enter the record, and the second slot stays 0.
        return new SyncedModel(syncId, "relationship", relationshipId, groupId, contactId, 0);
    }

}
