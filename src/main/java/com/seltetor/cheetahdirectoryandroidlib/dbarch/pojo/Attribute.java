/*
 * Holds one contact attribute as a Room row of table attribute, keyed by attributeId, with ten
 * text value slots. The slots can be reached by number through setValue and read all at once
 * through getValues. toSyncedModel reports the row for sync bookkeeping and passes 0 when the row
 * has no contact.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "attribute")
public class Attribute implements Syncable {
    /** The link part of a Facebook attribute's value (a regular expression); what is left is the profile id. */
    public static final String splitPrefix = "^.*facebook\\.com/(profile\\.php\\?id=)?";

    @PrimaryKey public long attributeId;
    /**
     * Boxed so a row can have no contact; toSyncedModel turns null into 0.
     */
    public Long contactId;
    public long attributeTypeId;
    public long groupId;
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;
    public String value7;
    public String value8;
    public String value9;
    public String value10;
    public String vms_modified_date;
    /**
     * Boxed, so it has three states: true, false, and null when not set.
     */
    public Boolean validated;
    public boolean from_vms;

    public long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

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

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getValue4() {
        return value4;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue5(String value5) {
        this.value5 = value5;
    }

    public String getValue6() {
        return value6;
    }

    public void setValue6(String value6) {
        this.value6 = value6;
    }

    public String getValue7() {
        return value7;
    }

    public void setValue7(String value7) {
        this.value7 = value7;
    }

    public String getValue8() {
        return value8;
    }

    public void setValue8(String value8) {
        this.value8 = value8;
    }

    public String getValue9() {
        return value9;
    }

    public void setValue9(String value9) {
        this.value9 = value9;
    }

    public String getValue10() {
        return value10;
    }

    public void setValue10(String value10) {
        this.value10 = value10;
    }

    public String getVms_modified_date() {
        return vms_modified_date;
    }

    public void setVms_modified_date(String vms_modified_date) {
        this.vms_modified_date = vms_modified_date;
    }

    public Boolean getValidated() {
        return validated;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public boolean isFrom_vms() {
        return from_vms;
    }

    public void setFrom_vms(boolean from_vms) {
        this.from_vms = from_vms;
    }

    /**
     * Sets value1..value10 by its number; other numbers are ignored.
     */
    public void setValue(int index, String value) {
        // Numbers are 1-based: setValue(3, x) sets value3, while 0 or 11 change nothing and raise
        // no error.
        switch (index) {
            case 1: value1 = value; break;
            case 2: value2 = value; break;
            case 3: value3 = value; break;
            case 4: value4 = value; break;
            case 5: value5 = value; break;
            case 6: value6 = value; break;
            case 7: value7 = value; break;
            case 8: value8 = value; break;
            case 9: value9 = value; break;
            case 10: value10 = value; break;
            default: break;
        }
    }

    public String[] getValues() {
        // Index i of the array holds value i+1, so getValues()[2] is what setValue(3, ...) wrote.
        // The array is built on each call, so writing to it leaves the fields unchanged.
        return new String[]{value1, value2, value3, value4, value5, value6, value7, value8, value9, value10};
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // A missing contact is passed as 0, and the last argument is 0 as in the other entities.
        return new SyncedModel(syncId, "attribute", attributeId, groupId, contactId != null ? contactId : 0, 0);
    }

}
