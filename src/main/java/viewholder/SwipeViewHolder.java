/*
 * Holds the views of a swipeable row, looked up once by id in the constructor: scan and attendance
 * buttons, a description, a people count and a hint.
 */
package viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.seltetor.cheetahdirectoryandroidlib.R;

public class SwipeViewHolder extends TitleViewHolder {

    public View mainView;
    public Button scanButton;
    public Button attendanceButton;
    public SwipeLayout swipeLayout;
    public LinearLayout topTextInclude;
    public TextView topLeftText;
    public TextView description;
    public FrameLayout rightPanel;
    public TextView peopleCount;
    public View spacer;
    public View bottomSpacer;
    public TextView bottomHint;
    public View topLine;

    public SwipeViewHolder(View itemView) {
        super(itemView);

        // Views whose ids are absent from the inflated layout stay null, since findViewById
        // returns null for them.
        mainView = itemView.findViewById(R.id.main_view);
        scanButton = itemView.findViewById(R.id.scan);
        attendanceButton = itemView.findViewById(R.id.attendance);
        // swipeLayout is set only when the row's root is itself a SwipeLayout; otherwise it stays
        // null and callers must check it before use.
        if (itemView instanceof SwipeLayout) {
            swipeLayout = (SwipeLayout) itemView;
        }
        topTextInclude = itemView.findViewById(R.id.top_text_include);
        topLeftText = itemView.findViewById(R.id.top_left_text);
        description = itemView.findViewById(R.id.description);
        rightPanel = itemView.findViewById(R.id.right_panel);
        peopleCount = itemView.findViewById(R.id.people_count);
        spacer = itemView.findViewById(R.id.spacer);
        bottomSpacer = itemView.findViewById(R.id.bottom_spacer);
        bottomHint = itemView.findViewById(R.id.bottom_hint);
        topLine = itemView.findViewById(R.id.top_line);

    }
}
