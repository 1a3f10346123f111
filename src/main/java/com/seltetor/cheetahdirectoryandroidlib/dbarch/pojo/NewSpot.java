/*
 * Holds one row of new_spots, keyed by groupId so the table keeps at most one row per group,
 * alongside a name and one contact's id and name. It has plain accessors and, unlike the Syncable
 * entities, no toSyncedModel.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "new_spots")
public class NewSpot {

    @PrimaryKey public long groupId;
    public String name;
    public long contactId;
    public String contactName;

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

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

}
