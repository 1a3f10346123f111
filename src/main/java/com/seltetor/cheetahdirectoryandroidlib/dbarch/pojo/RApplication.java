/*
 * Room entity for the application table that also passes between screens as a Parcelable and shows
 * in menus through AppHashItem. The stored columns hold the server row, while urlWithHash,
 * errorObtainingHash and groupName are @Ignore, so Room never reads or writes them; the parcel
 * still carries the first two. Helpers turn the type text into an ApplicationType and
 * expiration_time into a Date, and toSyncedModel records the row for sync bookkeeping.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.Syncable;
import app.types.ApplicationType;
import app.data.AppHashItem;
import app.menu.MenuEntryType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Entity(tableName = "application")
public class RApplication implements Syncable, AppHashItem, Parcelable {

    @PrimaryKey public long applicationId;
    /**
     * Nullable; toSyncedModel turns null into 0 for the record.
     */
    public Long groupId;
    public String extGroupID;
    public String name;
    public String type;
    public String image;
    public String reg_url;
    public String viewer_xml_url;
    public String viewer_hash;
    public String timestamp;
    public String expiration_time;
    public String uid;
    @Ignore public String urlWithHash;
    @Ignore public String errorObtainingHash;
    /** The name of the application's group, set when the menu lists it under its group. */
    @Ignore public String groupName;

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getExtGroupID() {
        return extGroupID;
    }

    public void setExtGroupID(String extGroupID) {
        this.extGroupID = extGroupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getReg_url() {
        return reg_url;
    }

    public void setReg_url(String reg_url) {
        this.reg_url = reg_url;
    }

    public String getViewer_xml_url() {
        return viewer_xml_url;
    }

    public void setViewer_xml_url(String viewer_xml_url) {
        this.viewer_xml_url = viewer_xml_url;
    }

    public String getViewer_hash() {
        return viewer_hash;
    }

    public void setViewer_hash(String viewer_hash) {
        this.viewer_hash = viewer_hash;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getExpiration_time() {
        return expiration_time;
    }

    public void setExpiration_time(String expiration_time) {
        this.expiration_time = expiration_time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUrlWithHash() {
        return urlWithHash;
    }

    public void setUrlWithHash(String urlWithHash) {
        this.urlWithHash = urlWithHash;
    }

    public Long getGroupID() {
        return groupId;
    }

    /**
     * An application opens as an application entry of the menu.
     */
    @Override
    public MenuEntryType getNmiType() {
        return MenuEntryType.AppItem;
    }

    /**
     * The type of this application, matched on its type code ignoring case; null when unknown.
     */
    public ApplicationType getApplicationType() {
        if (type == null) return null;
        // Linear scan over every enum constant, and the first whose getTypeName matches wins; text
        // that differs from a type name only in case still matches, and unmatched text falls
        // through to null.
        for (ApplicationType t : ApplicationType.values()) {
            if (type.equalsIgnoreCase(t.getTypeName())) return t;
        }
        return null;
    }

    /**
     * expiration_time as a Date ("yyyy-MM-dd HH:mm:ss", UTC, or milliseconds); null when missing
     * or unreadable.
     */
    public Date getExpirationTimeAsDate() {
        // Null and empty text return early, so neither parse below sees them.
        if (expiration_time == null || expiration_time.length() == 0) return null;
        try {
            // Digits-only text is read as epoch milliseconds, so any text that parses as a long
            // never reaches the pattern below.
            return new Date(Long.parseLong(expiration_time));
        } catch (NumberFormatException e) {
            // not a number: a date text
        }
        // A new formatter is made on each call because SimpleDateFormat holds mutable state and is
        // not thread-safe; Locale.US keeps parsing independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The text carries no zone, so it is read as UTC and not in the device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse(String) may stop before the end of the text, so characters after the seconds
            // do not cause null.
            return format.parse(expiration_time);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public SyncedModel toSyncedModel(long syncId) {
        // group_id in SyncedModel is a primitive key column, so a null groupId is stored as 0.
        return new SyncedModel(syncId, "application", applicationId, groupId != null ? groupId : 0, 0, 0);
    }

    /**
     * An application with the name of its group.
     */
    public static class WithGroupName {
        /**
         * Room fills the embedded application from the row's application columns and groupName
         * from a column of that name, so one query returns both.
         */
        @androidx.room.Embedded
        public RApplication application;
        public String groupName;
    }


    public RApplication() {
    }

    /** Screens hand an application to the next one in their arguments ("appModel"). */
    @Ignore
    protected RApplication(Parcel in) {
        // Reads must follow writeToParcel field for field and in the same order; adding a field on
        // one side only shifts every later value.
        applicationId = in.readLong();
        // readValue pairs with writeValue, which records null, so a missing group id survives the
        // round trip where a primitive read could not.
        groupId = (Long) in.readValue(Long.class.getClassLoader());
        extGroupID = in.readString();
        name = in.readString();
        type = in.readString();
        image = in.readString();
        reg_url = in.readString();
        viewer_xml_url = in.readString();
        viewer_hash = in.readString();
        timestamp = in.readString();
        expiration_time = in.readString();
        uid = in.readString();
        urlWithHash = in.readString();
        errorObtainingHash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(applicationId);
        dest.writeValue(groupId);
        dest.writeString(extGroupID);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(image);
        dest.writeString(reg_url);
        dest.writeString(viewer_xml_url);
        dest.writeString(viewer_hash);
        dest.writeString(timestamp);
        dest.writeString(expiration_time);
        dest.writeString(uid);
        dest.writeString(urlWithHash);
        dest.writeString(errorObtainingHash);
    }

    @Override
    public int describeContents() {
        // 0, because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the protected constructor.
     */
    public static final Creator<RApplication> CREATOR = new Creator<RApplication>() {
        @Override
        public RApplication createFromParcel(Parcel in) {
            return new RApplication(in);
        }

        @Override
        public RApplication[] newArray(int size) {
            return new RApplication[size];
        }
    };
}
