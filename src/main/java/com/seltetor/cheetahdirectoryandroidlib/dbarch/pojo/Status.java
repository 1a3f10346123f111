/*
 * Room entity for the status table, keyed by (statusId, groupId) and carrying a name and a contact
 * id. It implements no Syncable, so it builds no synced_model record.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;

@Entity(primaryKeys = {"statusId", "groupId"}, tableName = "status")
public class Status {

    public long statusId;
    public long groupId;
    public String name;
    // contactId is outside the key, so one status in one group has a single row whatever the
    // contact.
    public long contactId;

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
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

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

}
