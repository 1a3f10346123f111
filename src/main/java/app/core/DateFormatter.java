/*
 * Formats Dates as UTC text in two fixed patterns, and turns a comment's stored UTC time into
 * local display text. All formatters are shared static SimpleDateFormat instances.
 */
package app.core;

import app.model.ContactProfile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * One pattern has a literal Z and the other a numeric offset. These two instances keep the
     * device's default time zone.
     */
    private static final SimpleDateFormat[] isoFormats = {new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.US)};
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        // Without UTC here, the literal 'Z' would be printed after local clock time.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }



    /**
     * A comment's posting time (its date_utc, which CommentsParser keeps as the phone) in the
     * device's zone; the text as given when it can't be read.
     */
    public static String format(ContactProfile comment) {
        String utc = comment.getPhone();
        if (utc == null) {
            return "";
        }
        try {
            // The text is parsed as UTC, then shown in the device's zone and locale with a medium
            // date and a short time. A null phone gives "".
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dateTimeFormat.parse(utc));
        } catch (ParseException e) {
            return utc;
        }
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    public static String formatIsoDate(Date date) {
        return isoFormat.format(date);
    }
}
