/*
 * Maps one row of the photo table, with full and thumbnail URLs and an upload time kept as a
 * string rather than a parsed date. contactId is a nullable Long, so a photo row can exist with no
 * contact, and toSyncedModel maps that case to 0.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "photo")
public class Photo implements Syncable {

    @PrimaryKey public long photoId;
    public Long contactId;
    public String photoUrl;
    public String thumbnailUrl;
    public String uploadDateTime;
    public boolean from_vms;

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUploadDateTime() {
        return uploadDateTime;
    }

    public void setUploadDateTime(String uploadDateTime) {
        this.uploadDateTime = uploadDateTime;
    }

    public boolean isFrom_vms() {
        return from_vms;
    }

    public void setFrom_vms(boolean from_vms) {
        this.from_vms = from_vms;
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // A photo with no contact passes 0 in the contact slot instead of null, and the group slot
        // is always 0.
        return new SyncedModel(syncId, "photo", photoId, 0, contactId != null ? contactId : 0, 0);
    }

}
