/*
 * Converts between timestamp text in "yyyy-MM-dd HH:mm:ss" form and Dates. Reading and writing use
 * UTC, plus a fixed GMT-06 reader for conversion. Parse failures are logged as warnings and give
 * "" or null instead of throwing.
 */
package app.core;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateTimeUtils {

    private static final DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final DateFormat gmt6Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        // GMT-06 is a fixed offset with no daylight-saving shift.
        gmt6Format.setTimeZone(TimeZone.getTimeZone("GMT-06"));
    }

    /**
     * Example: a time of 12:00:00 read in GMT-06 comes out as 18:00:00 UTC. Text that can't be
     * parsed gives "".
     */
    public static String convertGmt6ToUtc(String gmt6Str){
        String result;

        try {
            Date gmt6Date = gmt6Format.parse(gmt6Str);
            result = utcFormat.format(gmt6Date);
        } catch (ParseException e) {
            Log.w(DateTimeUtils.class.getSimpleName(), e.getMessage());
            result = "";
        }

        return result;
    }

    /**
     * Returns null, not an exception, when the text doesn't match the pattern.
     */
    public static Date parseUtcDate(String dateStr) {
        try {
            return utcFormat.parse(dateStr);
        } catch (ParseException e) {
            Log.w(DateTimeUtils.class.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public static String getCurrentUtcTimestamp() {
        return formatUtcDate(new Date());
    }

    public static String formatUtcDate(Date date) {
        return utcFormat.format(date);
    }

    /**
     * Uses the device's default zone, so the result is local midnight, not UTC midnight.
     */
    public static Date truncateToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
