package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the cached items (one set per user: SimpleDateFormat is not thread-safe).
 */
public class CTU {
    /** Server times in UTC, "2024-05-01 13:30:00". */
    public final DateFormat yyyy_MM_dd__HHmmss__UTC;
    /** The same text read in the device's zone. */
    public final DateFormat yyyy_MM_dd__HHmmss__NoTZ;
    /** "May 1, 2024". */
    public final DateFormat fullMonthFormatter;
    /** "Wed 1:30 PM", for items of the last seven days. */
    public final DateFormat recentDateFormat;

    public CTU() {
        yyyy_MM_dd__HHmmss__UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        yyyy_MM_dd__HHmmss__UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        yyyy_MM_dd__HHmmss__NoTZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fullMonthFormatter = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        recentDateFormat = new SimpleDateFormat("EEE h:mm a", Locale.getDefault());
    }
}
