/*
 * Caches one application item as a Room row of app_items_cache, with a locally generated key and
 * the item's server fields stored mostly as text. Dates stay as strings, and the methods that
 * parse them all go through parseUtc, which gives null instead of throwing on missing or
 * unreadable text. Three fields are kept out of the table and are filled in after loading.
 * WithCalPagingInfo wraps an item with the date columns that a paged calendar query adds, and
 * Converters stores the status as text.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import androidx.room.Embedded;
import types.AppStatus;
import app.directory2.ItemData;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU;

/**
 * One item (feed post, calendar event, file...) of an application, cached from its item list.
 */
@Entity(tableName = "app_items_cache")
@TypeConverters(AppSubItem.Converters.class)
public class AppSubItem {

    /**
     * Room assigns this key on insert when it is 0, so new rows need no id. The entity declares no
     * index on id, so the same id text can be stored in more than one row; only this key tells
     * them apart.
     */
    @PrimaryKey(autoGenerate = true) public long cacheId;
    public String id;
    public long applicationId;
    public String application_type;
    /**
     * Boxed so the column can hold null, unlike applicationId.
     */
    public Long groupId;
    public String type;
    public String sub_type;
    /**
     * Local date text. getDateInstNoTZ reads it and falls back to date_utc when it is null.
     */
    public String date;
    /**
     * UTC date text, read by getDateInstUTC with the pattern yyyy-MM-dd HH:mm:ss.
     */
    public String date_utc;
    public String name;
    public String description;
    public String url;
    public String image;
    public String extra;
    public String appKind;
    /**
     * Stored through Converters as its display text and rebuilt with AppStatus.fromString when
     * read.
     */
    public AppStatus status;
    public String reminder_time_utc;
    public Long length_minutes;
    public boolean is_registered;
    public boolean has_options;
    public String postedbyId;
    public String postedbyName;
    public String postedbyPhoto;
    public String postedToGroupName;
    public String postedToExtGroupId;
    public Long postedGroupId;
    public Long postedContactId;
    public String filebucket_item_id;
    public long filebucket_comment_count;
    public String filebucket_last_comment;
    public long filebucket_likes;
    public boolean filebucket_i_like;
    public String filebucket_like_names;
    /**
     * Not columns: these three are null on each row Room loads until whoever uses the loaded row
     * sets them.
     */
    @Ignore public IContact postLoadedContact;
    @Ignore public String postLoadedPrettyDate;
    @Ignore public ItemData data;

    public long getCacheId() {
        return cacheId;
    }

    public void setCacheId(long cacheId) {
        this.cacheId = cacheId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplication_type() {
        return application_type;
    }

    public void setApplication_type(String application_type) {
        this.application_type = application_type;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate_utc() {
        return date_utc;
    }

    public void setDate_utc(String date_utc) {
        this.date_utc = date_utc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAppKind() {
        return appKind;
    }

    public void setAppKind(String appKind) {
        this.appKind = appKind;
    }

    public AppStatus getStatus() {
        return status;
    }

    public void setStatus(AppStatus status) {
        this.status = status;
    }

    public String getReminder_time_utc() {
        return reminder_time_utc;
    }

    public void setReminder_time_utc(String reminder_time_utc) {
        this.reminder_time_utc = reminder_time_utc;
    }

    public Long getLength_minutes() {
        return length_minutes;
    }

    public void setLength_minutes(Long length_minutes) {
        this.length_minutes = length_minutes;
    }

    public boolean is_registered() {
        return is_registered;
    }

    public void setIs_registered(boolean is_registered) {
        this.is_registered = is_registered;
    }

    public boolean isHas_options() {
        return has_options;
    }

    public void setHas_options(boolean has_options) {
        this.has_options = has_options;
    }

    public String getPostedbyId() {
        return postedbyId;
    }

    public void setPostedbyId(String postedbyId) {
        this.postedbyId = postedbyId;
    }

    public String getPostedbyName() {
        return postedbyName;
    }

    public void setPostedbyName(String postedbyName) {
        this.postedbyName = postedbyName;
    }

    public String getPostedbyPhoto() {
        return postedbyPhoto;
    }

    public void setPostedbyPhoto(String postedbyPhoto) {
        this.postedbyPhoto = postedbyPhoto;
    }

    public String getPostedToGroupName() {
        return postedToGroupName;
    }

    public void setPostedToGroupName(String postedToGroupName) {
        this.postedToGroupName = postedToGroupName;
    }

    public String getPostedToExtGroupId() {
        return postedToExtGroupId;
    }

    public void setPostedToExtGroupId(String postedToExtGroupId) {
        this.postedToExtGroupId = postedToExtGroupId;
    }

    public Long getPostedGroupId() {
        return postedGroupId;
    }

    public void setPostedGroupId(Long postedGroupId) {
        this.postedGroupId = postedGroupId;
    }

    public Long getPostedContactId() {
        return postedContactId;
    }

    public void setPostedContactId(Long postedContactId) {
        this.postedContactId = postedContactId;
    }

    public String getFilebucket_item_id() {
        return filebucket_item_id;
    }

    public void setFilebucket_item_id(String filebucket_item_id) {
        this.filebucket_item_id = filebucket_item_id;
    }

    public long getFilebucket_comment_count() {
        return filebucket_comment_count;
    }

    public void setFilebucket_comment_count(long filebucket_comment_count) {
        this.filebucket_comment_count = filebucket_comment_count;
    }

    public String getFilebucket_last_comment() {
        return filebucket_last_comment;
    }

    public void setFilebucket_last_comment(String filebucket_last_comment) {
        this.filebucket_last_comment = filebucket_last_comment;
    }

    public long getFilebucket_likes() {
        return filebucket_likes;
    }

    public void setFilebucket_likes(long filebucket_likes) {
        this.filebucket_likes = filebucket_likes;
    }

    public boolean isFilebucket_i_like() {
        return filebucket_i_like;
    }

    public void setFilebucket_i_like(boolean filebucket_i_like) {
        this.filebucket_i_like = filebucket_i_like;
    }

    public String getFilebucket_like_names() {
        return filebucket_like_names;
    }

    public void setFilebucket_like_names(String filebucket_like_names) {
        this.filebucket_like_names = filebucket_like_names;
    }

    public IContact getPostLoadedContact() {
        return postLoadedContact;
    }

    public void setPostLoadedContact(IContact postLoadedContact) {
        this.postLoadedContact = postLoadedContact;
    }

    public String getPostLoadedPrettyDate() {
        return postLoadedPrettyDate;
    }

    public void setPostLoadedPrettyDate(String postLoadedPrettyDate) {
        this.postLoadedPrettyDate = postLoadedPrettyDate;
    }

    public ItemData getData() {
        return data;
    }

    public void setData(ItemData data) {
        this.data = data;
    }

    public enum ITEM_TYPE {FILE, FB_APP, FB_LINK, WEB_LINK, OTHER}

    public enum FILE_TYPE {PDF, PPT, XLS, XLSX, DOC, TXT, DOCX, ODT, OTHER}

    public enum APP_KIND {HTML, XML, OTHER}

    /**
     * date_utc ("yyyy-MM-dd HH:mm:ss", UTC) as a Date; null when missing or unreadable.
     */
    public Date getDateInstUTC() {
        // Builds a new format on each call, since SimpleDateFormat keeps parse state and cannot be
        // shared between threads. Its zone is set to UTC so the text is read as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing ignores any text after the seconds but fails on a different layout; for example,
        // a value with a T between the date and the time gives null.
        return parseUtc(date_utc, format);
    }

    /** Whether the item's date is only known in UTC (no local date, or the same one). */
    public boolean isDateInUTC() {
        // Only the strings are compared. A null date gives true, and a date equal to date_utc
        // gives true. Any other date text gives false, even when both name the same instant.
        return date == null || date.equals(date_utc);
    }

    /** The item's local date (else its UTC date) read with format, which carries no zone. */
    public Date getDateInstNoTZ(DateFormat format) {
        // No zone is set here, so the caller's format decides how the text is read. A null format,
        // or both dates null, gives null.
        return parseUtc(date != null ? date : date_utc, format);
    }

    /**
     * The posting time in milliseconds, or null when date_utc can't be read.
     */
    public Long getTmPostedDate() {
        // Returns milliseconds since the epoch of the UTC date. A null date stays null rather than
        // becoming 0.
        Date d = getDateInstUTC();
        return d != null ? d.getTime() : null;
    }

    public String getFormattedDate(CTU ctu) {
        Date d = getDateInstUTC();
        // ctu is touched only when the date parses, so a null ctu fails only for rows with a
        // readable date_utc.
        return d != null ? ctu.fullMonthFormatter.format(d) : null;
    }

    public String getGroupName() {
        return postedToGroupName;
    }

    public String getSubGroupName() {
        return postedToGroupName;
    }

    /**
     * Both null inputs are checked first and only ParseException is caught, so callers get null
     * instead of an exception in those cases.
     */
    private static Date parseUtc(String text, DateFormat format) {
        if (text == null || format == null) return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * An item with the date fields the paged calendar list groups by.
     */
    public static class WithCalPagingInfo implements app.model.DatedItem {
        /**
         * Embedded lays the item's columns flat in the query result. Room maps them by column name
         * beside the four date columns below.
         */
        @Embedded
        public AppSubItem appSubItem;
        public String main_date;
        public String utc_date;
        public String non_null_date;
        /** "A" on a date's header row, "B" on an item row. */
        public String ord_type;

        @Override
        public String getMain_date() {
            return main_date;
        }

        @Override
        public String getOrd_type() {
            return ord_type;
        }

        @Override
        public Date getDateInstNoTZ() {
            // No zone is set, so non_null_date is read in the device's default zone, unlike
            // getDateInstUTC. Null or unreadable text gives null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return parseUtc(non_null_date, format);
        }

        @Override
        public boolean simpleEquals(Object other) {
            // Two rows match when they wrap the same cacheId and carry the same ord_type, so an
            // item's "A" header row and its "B" item row stay distinct. A wrapper with a null item
            // matches nothing, not even itself.
            if (!(other instanceof WithCalPagingInfo)) return false;
            WithCalPagingInfo o = (WithCalPagingInfo) other;
            return o.appSubItem != null && appSubItem != null && o.appSubItem.cacheId == appSubItem.cacheId
                    && java.util.Objects.equals(o.ord_type, ord_type);
        }
    }


    /** The status is stored as its text, which AppStatus.fromString reads back (an "opens on" keeps its time). */
    public static class Converters {
        @TypeConverter
        public static String fromStatus(AppStatus status) {
            // null maps to null in both directions, so a missing status stays missing after a
            // round trip.
            return status == null ? null : status.displayText();
        }

        @TypeConverter
        public static AppStatus toStatus(String text) {
            return text == null ? null : AppStatus.fromString(text);
        }
    }
}
