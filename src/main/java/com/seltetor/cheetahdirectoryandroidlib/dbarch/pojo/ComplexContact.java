/*
 * Holds one row of the complex_contact table, with plain getters and setters over public fields
 * that Room reads and writes directly. The two name builders share one rule: a non-empty preferred
 * name replaces the first name, and an empty or null one falls back to firstName. getName puts the
 * last name first and getFullName puts the first name first; neither uses middleName or title.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;

/**
 * Denormalised contact row for the contact list: names plus the first photo (ComplexHelper rebuilds the table).
 */
@Entity(tableName = "complex_contact")
public class ComplexContact implements IContact {

    @PrimaryKey public long contactId;
    public String firstName;
    public String lastName;
    public String middleName;
    public String preferredName;
    public String title;
    public String photoUrl;
    public String thumbnailUrl;
    public String searchText;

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

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * "Last, First": the form the contact list sorts and shows.
     */
    public String getName() {
        // Example: preferredName "Bob", firstName "Robert", lastName "Smith" gives "Smith, Bob";
        // with preferredName "" the result is "Smith, Robert".
        String first = preferredName != null && preferredName.length() > 0 ? preferredName : firstName;
        // With no last name the first name stands alone, and with neither name the result is ""
        // rather than null. Only null counts as missing for lastName, so a last name of "" with
        // first name "Ann" gives ", Ann".
        if (lastName == null) return first != null ? first : "";
        if (first == null) return lastName;
        return lastName + ", " + first;
    }

    public String getFullName() {
        // Same choice as getName, but first name then last, joined by one space only when both are
        // present: "Bob" and "Smith" give "Bob Smith", a lone "Smith" gives "Smith", and no names
        // give "".
        String first = preferredName != null && preferredName.length() > 0 ? preferredName : firstName;
        StringBuilder sb = new StringBuilder();
        if (first != null) sb.append(first);
        if (lastName != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(lastName);
        }
        return sb.toString();
    }

}
