/*
 * Adds the event's description text to the common feed row views found by FeedViewHolder.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

/** A calendar event in the feed. */
public class CalendarViewHolder extends FeedViewHolder {
    public TextView description;

    public CalendarViewHolder(View itemView) {
        super(itemView);
        // Stays null if the layout lacks this id.
        description = itemView.findViewById(R.id.description);
    }
}
