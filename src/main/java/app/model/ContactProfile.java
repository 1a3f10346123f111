/*
 * Holds display fields for a contact or a comment's poster, with getters that fall back across
 * sources. The photo URL comes from photoUrl, then fallbackPhotoUrl, then the linked Recruit; the
 * name comes from name, then the Recruit. DateFormatter.format reads the phone field as UTC time
 * text.
 */
package app.model;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;

public class ContactProfile {
    private String displayName;
    private String email;
    private String phone;
    private String firstName;
    private String name;
    private Recruit recruit;
    private Long contactId;
    private String photoUrl;
    private String fallbackPhotoUrl;
    private String role;
    private Long groupId;
    /**
     * The poster's id is kept as a string, separate from contactId.
     */
    private String posted_by_id;

    public Long getGroupId() {
        return groupId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getContactId() {
        return contactId;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Example: with photoUrl null and a fallback set, the fallback is returned even if the recruit
     * has a photo. Returns null when all three sources are missing.
     */
    public String getPhotoUrl() {
        if (photoUrl != null) {
            return photoUrl;
        }
        if (fallbackPhotoUrl != null) {
            return fallbackPhotoUrl;
        }
        if (recruit != null) {
            return recruit.getPhotoUrl();
        }
        return null;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        if (name != null) {
            return name;
        }
        // Used only when name is null; with no recruit either, the result is null.
        if (recruit != null) {
            return recruit.getName();
        }
        return null;
    }

    public String getFirstName() {
        return firstName;
    }

    /** The display name when set, else the name. */
    public String getLabel() {
        return displayName != null ? displayName : getName();
    }

    public void setGroupId(Long l) {
        groupId = l;
    }

    public void setDisplayName(String str) {
        displayName = str;
    }

    public String getPosted_by_id() {
        return posted_by_id;
    }

    public void setPosted_by_id(String str) {
        posted_by_id = str;
    }

    public void setContactId(Long l) {
        contactId = l;
    }

    public void setFallbackPhotoUrl(String str) {
        fallbackPhotoUrl = str;
    }

    public void setEmail(String str) {
        email = str;
    }

    public void setPhone(String str) {
        phone = str;
    }

    public void setRole(String str) {
        role = str;
    }

    public void setFirstName(String str) {
        firstName = str;
    }

    public void setName(String str) {
        name = str;
    }

    public void setPhotoUrl(String str) {
        photoUrl = str;
    }

    /**
     * The recruit supplies the name and photo only when this object's own fields for them are
     * null.
     */
    public void setRecruit(Recruit recruit) {
        this.recruit = recruit;
    }
}
