/*
 * Holds one attribute type as a Room row of table attributetype, keyed by attributeTypeId. Its
 * name, category, allowed values, type and subtype are kept as text, and it reports itself for
 * sync bookkeeping through toSyncedModel.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "attributetype")
public class AttributeType implements Syncable {

    @PrimaryKey public long attributeTypeId;
    public long groupId;
    public String name;
    public String category;
    /**
     * Kept as plain text; nothing in this class splits or checks it.
     */
    public String allowedValues;
    public String type;
    public String subtype;
    public boolean from_vms;

    public long getAttributeTypeId() {
        return attributeTypeId;
    }

    public void setAttributeTypeId(long attributeTypeId) {
        this.attributeTypeId = attributeTypeId;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(String allowedValues) {
        this.allowedValues = allowedValues;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public boolean isFrom_vms() {
        return from_vms;
    }

    public void setFrom_vms(boolean from_vms) {
        this.from_vms = from_vms;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // As in AccessType, only the key and the group are passed, with the two last places left
        // at 0.
        return new SyncedModel(syncId, "attributetype", attributeTypeId, groupId, 0, 0);
    }

}
