/*
 * Maps one row of the contact table, keyed by a non-null contactId, and lets the sync layer record
 * it through toSyncedModel. photoId is a stored column, while photoUrl and thumbnailUrl are marked
 * @Ignore, so Room never reads or writes them and they hold only what code sets in memory. getName
 * builds a display name from the preferred or first name and the last name; suffix, middleName,
 * title and type are stored but play no part in it.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;

@Entity(tableName = "contact")
public class Contact implements Syncable {

    @PrimaryKey @androidx.annotation.NonNull public Long contactId;
    public String firstName;
    public String lastName;
    public String middleName;
    public String preferredName;
    public String suffix;
    public String title;
    public String type;
    public Long photoId;
    /**
     * Not a column, so it and thumbnailUrl are null on a Contact loaded from the database until
     * something fills them.
     */
    @Ignore public String photoUrl;
    @Ignore public String thumbnailUrl;

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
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

    /**
     * "First Last", the preferred name standing in for the first name when there is one.
     */
    public String getName() {
        // A preferred name counts only when non-empty, so "" falls back to firstName. Example:
        // firstName "Ann", lastName "Lee" gives "Ann Lee"; with only lastName set the result is
        // "Lee", and with no names it is "".
        String first = preferredName != null && preferredName.length() > 0 ? preferredName : firstName;
        StringBuilder sb = new StringBuilder();
        if (first != null) sb.append(first);
        if (lastName != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(lastName);
        }
        return sb.toString();
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // The contact id is passed twice, the second time in the slot where GroupMember and Photo
        // put their contact id, and 0 fills the slot where Group and GroupMember put a group id.
        return new SyncedModel(syncId, "contact", contactId, 0, contactId, 0);
    }

}
