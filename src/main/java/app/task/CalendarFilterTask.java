/*
 * Loads the names and values for a set of group ids, turns each name into a "Month YYYY" label,
 * and prepends a "View All" entry. It then dispatches the three lists as a calendar-filter
 * ListRequest. labels, values and ids are filled by runTask and read by postResult, so postResult
 * is only meaningful after runTask. Any exception in loading or formatting leaves success false.
 */
package app.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.helpers.DirectoryFacade;
import app.request.ListRequest;
import app.request.RequestType;

public class CalendarFilterTask extends BaseTask {

    private List<String> labels;
    private List<String> values;
    private List<String> ids;
    private static String TAG = "GetCalendarFilterDataFromDBAsyncCallable";
    private long[] groupIds;

    public CalendarFilterTask(String taskName,
                              long[] groupIds) {
        super(taskName);
        this.groupIds = groupIds;
    }

    /**
     * Each value is read with the year in characters 0–3 and the month in characters 5–6, so
     * "YYYY-03…" gives "March YYYY". A value shorter than seven characters throws, which runTask
     * turns into a failed result.
     */
    private List<String> formatMonthLabels(List<String> values) {

        List<String> result = new ArrayList<> (values.size());
        for(String value : values) {
            String year = value.substring(0, 4);
            String month = value.substring(5, 7);

            String labelValue = monthName(month) + " " + year;
            result.add(labelValue);
        }
        return  result;
    }
    /**
     * Maps a two-digit month text to its English name; any number outside 1 to 12 gives null.
     */
    private String monthName(String month) {
        String valueToCompare = month;
        final String cero = "0";
        // A leading "0" is dropped, so "03" becomes "3" and matches case 3; non-numeric text
        // throws NumberFormatException, which reaches the catch in runTask.
        final String value = cero.equals(month.substring(0, 1)) ? month.substring(1, 2) : month;

        Integer m = Integer.parseInt(value);
        switch(m){
            case 1:
                valueToCompare = "January";
                break;
            case 2:
                valueToCompare = "February";
                break;
            case 3:
                valueToCompare = "March";
                break;
            case 4:
                valueToCompare = "April";
                break;
            case 5:
                valueToCompare = "May";
                break;
            case 6:
                valueToCompare = "June";
                break;
            case 7:
                valueToCompare = "July";
                break;
            case 8:
                valueToCompare = "August";
                break;
            case 9:
                valueToCompare = "September";
                break;
            case 10:
                valueToCompare = "October";
                break;
            case 11:
                valueToCompare = "November";
                break;
            case 12:
                valueToCompare = "December";
                break;
            default:
                valueToCompare = null;
        }
        return valueToCompare;
    }

    @Override
    public void postResult() {
        ListRequest result =  new ListRequest(receiver,getTaskName(), RequestType.CalendarFiltersQuery, success,  labels, values, ids);
        dispatcher.dispatch(result);
    }
    @Override
    protected void runTask() {
        success = false;
        try {
            this.values = DirectoryFacade.getNamesByIds(groupIds);
            // Labels are built before the null placeholder is inserted, so the formatter never
            // sees it. Afterwards each of the three lists gains an entry at index 0, and they stay
            // aligned index by index.
            this.labels = formatMonthLabels(this.values);
            // Index 0 pairs the "View All" label with a null value. add(0, …) needs the facade to
            // return a modifiable list; otherwise the exception is caught below as a failure.
            this.values.add(0, null);
            this.labels.add(0, "View All");
            this.ids = DirectoryFacade.getValuesByIds(groupIds);
            this.ids.add(0, "View All");
        } catch (Exception e) {
            String message = e.getMessage();
            Log.w(TAG, String.valueOf(message));
            success = false;
            return;
        }

        success = true;
    }
}
