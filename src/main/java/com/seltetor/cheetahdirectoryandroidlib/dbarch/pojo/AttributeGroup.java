/*
 * Holds one row of table attributegroup, which ties an attribute and a contact to a group with a
 * private flag. The row is keyed by attributeGroupId, and toSyncedModel reports it for sync
 * bookkeeping.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "attributegroup")
public class AttributeGroup implements Syncable {

    @PrimaryKey public long attributeGroupId;
    public long attributeId;
    public long contactId;
    public long groupId;
    public boolean isPrivate;

    public long getAttributeGroupId() {
        return attributeGroupId;
    }

    public void setAttributeGroupId(long attributeGroupId) {
        this.attributeGroupId = attributeGroupId;
    }

    public long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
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

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // Unlike Attribute, contactId here is a plain long, so it is passed as it is with no null
        // check. A row without a contact carries 0.
        return new SyncedModel(syncId, "attributegroup", attributeGroupId, groupId, contactId, 0);
    }

}
