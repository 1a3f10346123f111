/*
 * Holds the views of a calendar event row, looked up once by id in the constructor so binding code
 * can reach them directly, and clears their text and image when the row is recycled.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

public class CalendarEventViewHolder extends TitleViewHolder {

    public LinearLayout topTextInclude;
    public TextView topLeftText;
    public TextView eventDate;
    public TextView eventReminder;
    public TextView eventDuration;
    public TextView eventDescription;
    public ImageView calendarImage;
    public TextView calendarMarker;
    public View spacer;
    public View topLine;
    public View bottomSpacer;

    public CalendarEventViewHolder(View itemView) {
        super(itemView);
        topTextInclude = itemView.findViewById(R.id.top_text_include);
        topLeftText = itemView.findViewById(R.id.top_left_text);
        eventDate = itemView.findViewById(R.id.event_date);
        eventReminder = itemView.findViewById(R.id.event_reminder);
        eventDuration = itemView.findViewById(R.id.event_duration);
        eventDescription = itemView.findViewById(R.id.event_description);
        calendarImage = itemView.findViewById(R.id.calendar_image);
        calendarMarker = itemView.findViewById(R.id.calendar_marker);
        spacer = itemView.findViewById(R.id.spacer);
        topLine = itemView.findViewById(R.id.top_line);
        bottomSpacer = itemView.findViewById(R.id.bottom_spacer);
    }

    @Override
    public void clear() {
        // The base clear empties the title first. Only text and the image are reset here:
        // eventReminder and the visibility of the spacers, line and include keep whatever the last
        // bind set, so each bind must set them too. Every view cleared here must exist in the
        // layout, since findViewById gives null for a missing id.
        super.clear();
        topLeftText.setText(null);
        eventDate.setText(null);
        eventDuration.setText(null);
        eventDescription.setText(null);
        calendarImage.setImageDrawable(null);
        calendarMarker.setText(null);
    }
}
