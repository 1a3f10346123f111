/*
 * Caches one check-in registration as a Room row of check_in_items, keyed by registrationId
 * together with applicationId, so the same registration id can appear under several applications.
 * Times are kept as text and read on demand by getters that take the caller's DateFormat and
 * return null on missing or unreadable text. isBeaconRequired and isGPSRequired turn the four
 * require flags into an answer for one CheckInAction, and the GPS answer gives way when a beacon
 * was seen or GPS is switched off. ServerCheckInType reads the type text loosely.
 * WithCalPagingInfo wraps an item with the date columns a paged list query adds.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import androidx.room.Embedded;
import androidx.room.Ignore;

/**
 * One check-in registration (event or shift) of a self check-in application.
 */
@Entity(primaryKeys = {"registrationId", "applicationId"}, tableName = "check_in_items")
public class CheckInItem {

    // The key is the pair of these two ids, and neither part is unique on its own.
    // WithCalPagingInfo.simpleEquals compares the same pair.
    public long registrationId;
    public long applicationId;
    public String application_type;
    public ServerCheckInType type;
    public String name;
    // Date and time texts. The *_utc ones are read by the getters below with whatever format the
    // caller passes.
    public String date;
    public String date_utc;
    public String check_in_time;
    public String check_in_time_utc;
    public String check_in_end_time;
    public String check_in_end_time_utc;
    public String check_out_time_utc;
    public boolean check_in_closed;
    public String reminder_zone;
    public String reminder_time_utc;
    public String reminder_out_time_utc;
    public boolean is_registered;
    // Boxed so a registration without a location stores null. Nothing in this class checks the
    // range of these values.
    public Double latitude;
    public Double longitude;
    public Long radius;
    public boolean automatic_beacon;
    public boolean require_check_in_gps;
    public boolean require_check_out_gps;
    public boolean require_check_in_beacon;
    public boolean require_check_out_beacon;
    public String code;
    public boolean is_checked_in;
    public boolean is_checked_out;
    public int attendee_min;
    public int attendee_max;
    public int attendee_count;
    public boolean is_flex_shift;
    public boolean is_admin;
    public boolean is_end_user;
    /** Row flags of the admin list, set while the list is laid out (not stored). */
    @Ignore
    public boolean isEven;
    // Kept out of the table like isEven, so they are false after each load until they are set
    // again.
    @Ignore
    private boolean firstInDay;
    @Ignore
    private boolean lastInDay;

    public boolean isFirstInDay() {
        return firstInDay;
    }

    public void setFirstInDay(boolean firstInDay) {
        this.firstInDay = firstInDay;
    }

    public boolean isLastInDay() {
        return lastInDay;
    }

    public void setLastInDay(boolean lastInDay) {
        this.lastInDay = lastInDay;
    }

    public long getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(long registrationId) {
        this.registrationId = registrationId;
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

    public ServerCheckInType getType() {
        return type;
    }

    public void setType(ServerCheckInType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getCheck_in_time() {
        return check_in_time;
    }

    public void setCheck_in_time(String check_in_time) {
        this.check_in_time = check_in_time;
    }

    public String getCheck_in_time_utc() {
        return check_in_time_utc;
    }

    public void setCheck_in_time_utc(String check_in_time_utc) {
        this.check_in_time_utc = check_in_time_utc;
    }

    public String getCheck_in_end_time() {
        return check_in_end_time;
    }

    public void setCheck_in_end_time(String check_in_end_time) {
        this.check_in_end_time = check_in_end_time;
    }

    public String getCheck_in_end_time_utc() {
        return check_in_end_time_utc;
    }

    public void setCheck_in_end_time_utc(String check_in_end_time_utc) {
        this.check_in_end_time_utc = check_in_end_time_utc;
    }

    public String getCheck_out_time_utc() {
        return check_out_time_utc;
    }

    public void setCheck_out_time_utc(String check_out_time_utc) {
        this.check_out_time_utc = check_out_time_utc;
    }

    public boolean isCheck_in_closed() {
        return check_in_closed;
    }

    public void setCheck_in_closed(boolean check_in_closed) {
        this.check_in_closed = check_in_closed;
    }

    public String getReminder_zone() {
        return reminder_zone;
    }

    public void setReminder_zone(String reminder_zone) {
        this.reminder_zone = reminder_zone;
    }

    public String getReminder_time_utc() {
        return reminder_time_utc;
    }

    public void setReminder_time_utc(String reminder_time_utc) {
        this.reminder_time_utc = reminder_time_utc;
    }

    public String getReminder_out_time_utc() {
        return reminder_out_time_utc;
    }

    public void setReminder_out_time_utc(String reminder_out_time_utc) {
        this.reminder_out_time_utc = reminder_out_time_utc;
    }

    public boolean is_registered() {
        return is_registered;
    }

    public void setIs_registered(boolean is_registered) {
        this.is_registered = is_registered;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getRadius() {
        return radius;
    }

    public void setRadius(Long radius) {
        this.radius = radius;
    }

    public boolean isAutomatic_beacon() {
        return automatic_beacon;
    }

    public void setAutomatic_beacon(boolean automatic_beacon) {
        this.automatic_beacon = automatic_beacon;
    }

    public boolean isRequire_check_in_gps() {
        return require_check_in_gps;
    }

    public void setRequire_check_in_gps(boolean require_check_in_gps) {
        this.require_check_in_gps = require_check_in_gps;
    }

    public boolean isRequire_check_out_gps() {
        return require_check_out_gps;
    }

    public void setRequire_check_out_gps(boolean require_check_out_gps) {
        this.require_check_out_gps = require_check_out_gps;
    }

    public boolean isRequire_check_in_beacon() {
        return require_check_in_beacon;
    }

    public void setRequire_check_in_beacon(boolean require_check_in_beacon) {
        this.require_check_in_beacon = require_check_in_beacon;
    }

    public boolean isRequire_check_out_beacon() {
        return require_check_out_beacon;
    }

    public void setRequire_check_out_beacon(boolean require_check_out_beacon) {
        this.require_check_out_beacon = require_check_out_beacon;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean is_checked_in() {
        return is_checked_in;
    }

    public void setIs_checked_in(boolean is_checked_in) {
        this.is_checked_in = is_checked_in;
    }

    public boolean is_checked_out() {
        return is_checked_out;
    }

    public void setIs_checked_out(boolean is_checked_out) {
        this.is_checked_out = is_checked_out;
    }

    public int getAttendee_min() {
        return attendee_min;
    }

    public void setAttendee_min(int attendee_min) {
        this.attendee_min = attendee_min;
    }

    public int getAttendee_max() {
        return attendee_max;
    }

    public void setAttendee_max(int attendee_max) {
        this.attendee_max = attendee_max;
    }

    public int getAttendee_count() {
        return attendee_count;
    }

    public void setAttendee_count(int attendee_count) {
        this.attendee_count = attendee_count;
    }

    public boolean is_flex_shift() {
        return is_flex_shift;
    }

    public void setIs_flex_shift(boolean is_flex_shift) {
        this.is_flex_shift = is_flex_shift;
    }

    public boolean is_admin() {
        return is_admin;
    }

    public void setIs_admin(boolean is_admin) {
        this.is_admin = is_admin;
    }

    public boolean is_end_user() {
        return is_end_user;
    }

    public void setIs_end_user(boolean is_end_user) {
        this.is_end_user = is_end_user;
    }

    public enum ServerCheckInType {
        IN_ONLY, IN_OUT;

        /**
         * "in_only", "IN-ONLY", "in only" give IN_ONLY; anything else non-null gives IN_OUT.
         */
        public static ServerCheckInType fromString(String text) {
            // Null stays null instead of falling back to IN_OUT.
            if (text == null) return null;
            // Locale.US keeps the upper-casing fixed; under a Turkish default locale, i would
            // become a dotted capital and in_only would never match. For example, " in-only "
            // becomes "IN-ONLY" and then "IN_ONLY", which matches.
            String key = text.trim().toUpperCase(Locale.US).replace('-', '_').replace(' ', '_');
            for (ServerCheckInType t : values()) {
                if (t.name().equals(key)) return t;
            }
            // For example, "in_out_only" matches neither name and so becomes IN_OUT, as does empty
            // text.
            return IN_OUT;
        }
    }

    // These getters set no zone, so the format passed in decides how the UTC text is read. Null
    // text or a null format gives null.
    public Date getCheckInTimeUTC(DateFormat format) {
        return parseUtc(check_in_time_utc, format);
    }

    public Date getCheckInEndTimeUTC(DateFormat format) {
        return parseUtc(check_in_end_time_utc, format);
    }

    public Date getCheckOutTimeUTC(DateFormat format) {
        return parseUtc(check_out_time_utc, format);
    }

    public Date getDateInstUTC(DateFormat format) {
        return parseUtc(date_utc, format);
    }

    public Date getReminderDateInstUTC(DateFormat format) {
        return parseUtc(reminder_time_utc, format);
    }

    /** Whether the action (check-in or check-out) needs a beacon in range. */
    public boolean isBeaconRequired(app.core.CheckInAction action) {
        // CheckIn reads the check-in flag and CheckOut reads the check-out flag; any other action,
        // or null, gives false. For example, CheckOut with require_check_out_beacon true gives
        // true whatever the check-in flag is.
        return action == app.core.CheckInAction.CheckIn ? require_check_in_beacon
                : action == app.core.CheckInAction.CheckOut && require_check_out_beacon;
    }

    /**
     * Whether the action needs a GPS position: not when a beacon is in range (it proves the
     * place) nor when the group's no-GPS feature is on.
     */
    public boolean isGPSRequired(app.core.CheckInAction action, boolean beaconSeen, boolean noGps) {
        // These two checks come first, so a seen beacon gives false even when require_check_in_gps
        // is true. With neither of them, the flags decide just as in isBeaconRequired.
        if (beaconSeen || noGps) return false;
        return action == app.core.CheckInAction.CheckIn ? require_check_in_gps
                : action == app.core.CheckInAction.CheckOut && require_check_out_gps;
    }

    // Null text, a null format or a ParseException gives null, the same as in AppSubItem.
    private static Date parseUtc(String text, DateFormat format) {
        if (text == null || format == null) return null;
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * An item with the date fields the paged check-in list groups by.
     */
    public static class WithCalPagingInfo implements app.model.DatedItem {
        /**
         * Embedded lays the registration's columns flat in the query result beside the date
         * columns below, mapped by column name.
         */
        @Embedded
        public CheckInItem checkInItem;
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
            // No zone is set, so the text is read in the device's default zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return parseUtc(non_null_date, format);
        }

        @Override
        public boolean simpleEquals(Object other) {
            if (!(other instanceof WithCalPagingInfo)) return false;
            WithCalPagingInfo o = (WithCalPagingInfo) other;
            // Matches on the full table key plus ord_type. A header row and an item row of one
            // registration therefore differ, and so does the same registration id under two
            // applications. A null item matches nothing.
            return o.checkInItem != null && checkInItem != null && o.checkInItem.registrationId == checkInItem.registrationId && o.checkInItem.applicationId == checkInItem.applicationId
                    && java.util.Objects.equals(o.ord_type, ord_type);
        }
    }

}
