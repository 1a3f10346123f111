/*
 * Reads month, year and day fields from dates and from the clock, and gives month names in US
 * English. Two static Calendars are created on first use and reused. One is reset to now on each
 * call. The other is overwritten by each date-based method, so calls from several threads share
 * and overwrite the same instance.
 */
package app.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtils {
    /**
     * Created once and reset to the present time on every call, so the current month and year
     * follow the clock.
     */
    private static Calendar calendar;
    /**
     * Shared by the date methods and getMonthName; each one sets it fully before reading from it.
     */
    private static Calendar dateCalendar;

    private static Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    public static int getCurrentMonth() {
        // Field 2 is Calendar.MONTH, which counts from zero, so January gives 0. Field 1 below is
        // YEAR and field 5 is DAY_OF_MONTH.
        return getCalendar().get(2);
    }

    public static int getCurrentYear() {
        return getCalendar().get(1);
    }

    public static int getDayOfMonth(Date date) {
        Calendar dateCalendar = getDateCalendar();
        dateCalendar.setTime(date);
        return dateCalendar.get(5);
    }

    private static Calendar getDateCalendar() {
        if (dateCalendar == null) {
            dateCalendar = Calendar.getInstance();
        }
        return dateCalendar;
    }

    public static String getMonthName(int i) {
        Calendar dateCalendar = getDateCalendar();
        // The year and day are fixed so that every index from 0 to 11 maps to a real date;
        // getMonthName(0) gives "January". Because the calendar is lenient, 12 rolls over into
        // January.
        dateCalendar.set(2019, i, 1);
        return new SimpleDateFormat("MMMM", Locale.US).format(dateCalendar.getTime());
    }

    public static int getMonth(Date date) {
        Calendar dateCalendar = getDateCalendar();
        dateCalendar.setTime(date);
        return dateCalendar.get(2);
    }

    public static int getYear(Date date) {
        Calendar dateCalendar = getDateCalendar();
        dateCalendar.setTime(date);
        return dateCalendar.get(1);
    }
}
