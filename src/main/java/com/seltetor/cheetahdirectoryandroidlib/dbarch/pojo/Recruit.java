/*
 * Room entity for the recruit table, keyed by (extContactId, groupId) and presented through
 * IContact. init copies the remaining details from another Recruit but keeps the key. equals and
 * hashCode use only the two key fields, and getName builds a display name from the preferred or
 * first name plus the last name.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;
import java.util.Objects;

/**
 * A poster known only by its external id (not a synced contact), filled on demand from the server.
 */
@Entity(primaryKeys = {"extContactId", "groupId"}, tableName = "recruit")
public class Recruit implements IContact {

    // Both key columns carry @NonNull because Room needs non-null primary key columns; groupId is
    // a boxed Long yet must never be null.
    @androidx.annotation.NonNull public String extContactId;
    public String extGroupId;
    @androidx.annotation.NonNull public Long groupId;
    // Not part of the key; init overwrites it with the other recruit's value.
    public long contactId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String preferredName;
    public String title;
    public String photoUrl;
    public String lastFailedRequest;

    public String getExtContactId() {
        return extContactId;
    }

    public void setExtContactId(String extContactId) {
        this.extContactId = extContactId;
    }

    public String getExtGroupId() {
        return extGroupId;
    }

    public void setExtGroupId(String extGroupId) {
        this.extGroupId = extGroupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getLastFailedRequest() {
        return lastFailedRequest;
    }

    public void setLastFailedRequest(String lastFailedRequest) {
        this.lastFailedRequest = lastFailedRequest;
    }

    public String getName() {
        // Delegates to getFullName, so neither the middle name nor the title appears in the
        // result.
        return getFullName();
    }

    /**
     * Takes the details the server sent for this recruit (same extContactId and group).
     */
    public void init(Recruit other) {
        // Every non-key field is copied, nulls included, so a null in other clears the value here.
        // extContactId and groupId are left alone, which keeps equals and hashCode unchanged for a
        // recruit already held in a HashSet or as a HashMap key.
        extGroupId = other.extGroupId;
        contactId = other.contactId;
        firstName = other.firstName;
        middleName = other.middleName;
        lastName = other.lastName;
        preferredName = other.preferredName;
        title = other.title;
        photoUrl = other.photoUrl;
        lastFailedRequest = other.lastFailedRequest;
    }

    public String getFullName() {
        // A non-empty preferredName wins over firstName, and an empty one falls back. Example:
        // preferred "", first "Jo", last "Lee" gives "Jo Lee"; only lastName set gives "Lee" with
        // no leading space; all null gives "".
        String first = preferredName != null && preferredName.length() > 0 ? preferredName : firstName;
        StringBuilder sb = new StringBuilder();
        if (first != null) sb.append(first);
        if (lastName != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(lastName);
        }
        return sb.toString();
    }

    /**
     * Two recruits are the same person when external contact id and group match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof admits subclasses, and Objects.equals treats two null fields as equal.
        if (!(o instanceof Recruit)) return false;
        Recruit other = (Recruit) o;
        return Objects.equals(groupId, other.groupId) && Objects.equals(extContactId, other.extContactId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal recruits share a hash code.
        return Objects.hash(extContactId, groupId);
    }

}
