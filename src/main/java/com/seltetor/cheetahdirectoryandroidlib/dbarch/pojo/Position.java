/*
 * Room entity for the position table: each row, keyed by positionId alone, ties a contact to a
 * position type with start and end dates. The contact id is a nullable Long, and the class
 * implements no Syncable, so it builds no synced_model record.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "position")
public class Position {

    @PrimaryKey public long positionId;
    public Long contactId;
    public long positionTypeId;
    /**
     * Dates are stored and returned as the text given; nothing here parses or checks their format.
     */
    public String startDate;
    public String endDate;

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public long getPositionTypeId() {
        return positionTypeId;
    }

    public void setPositionTypeId(long positionTypeId) {
        this.positionTypeId = positionTypeId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

}
