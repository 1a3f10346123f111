/*
 * Stores one favourite link in the favorite table: two nullable contact ids, plus three nullable
 * ids that pick the default email, SMS and phone attributes. Each default id has a plain getter
 * and an OrN1 getter; the OrN1 form turns a missing id into -1, so callers get a primitive long
 * and never unbox a null.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "favorite")
public class Favorite {

    @PrimaryKey public long favoriteId;
    public Long contactId;
    public Long favoriteContactId;
    public Long defaultEmailAttributeId;
    public Long defaultSMSAttributeId;
    public Long defaultPhoneAttributeId;

    public long getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(long favoriteId) {
        this.favoriteId = favoriteId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getFavoriteContactId() {
        return favoriteContactId;
    }

    public void setFavoriteContactId(Long favoriteContactId) {
        this.favoriteContactId = favoriteContactId;
    }

    public Long getDefaultEmailAttributeId() {
        return defaultEmailAttributeId;
    }

    public void setDefaultEmailAttributeId(Long defaultEmailAttributeId) {
        this.defaultEmailAttributeId = defaultEmailAttributeId;
    }

    public Long getDefaultSMSAttributeId() {
        return defaultSMSAttributeId;
    }

    public void setDefaultSMSAttributeId(Long defaultSMSAttributeId) {
        this.defaultSMSAttributeId = defaultSMSAttributeId;
    }

    public Long getDefaultPhoneAttributeId() {
        return defaultPhoneAttributeId;
    }

    public void setDefaultPhoneAttributeId(Long defaultPhoneAttributeId) {
        this.defaultPhoneAttributeId = defaultPhoneAttributeId;
    }

    /**
     * Example: a stored 42 returns 42 and a null returns -1, so -1 means no default is set; the
     * SMS and phone versions below follow the same rule.
     */
    public long getDefaultEmailAttributeIdOrN1() {
        return defaultEmailAttributeId != null ? defaultEmailAttributeId : -1;
    }

    public long getDefaultSMSAttributeIdOrN1() {
        return defaultSMSAttributeId != null ? defaultSMSAttributeId : -1;
    }

    public long getDefaultPhoneAttributeIdOrN1() {
        return defaultPhoneAttributeId != null ? defaultPhoneAttributeId : -1;
    }

}
