/*
 * Holds the views of a row with a title, a description and an image, looked up once by id in the
 * constructor.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

public class DescriptionViewHolder extends TitleViewHolder {

    public LinearLayout topTextInclude;
    public TextView topLeftText;
    public TextView description;
    public ImageView image;
    public View spacer;
    public View topLine;
    public View bottomSpacer;

    public DescriptionViewHolder(View itemView) {
        super(itemView);

        // The inherited clear resets only the title, so binding code must set every other view on
        // each reuse.
        topTextInclude = itemView.findViewById(R.id.top_text_include);
        topLeftText = itemView.findViewById(R.id.top_left_text);
        description = itemView.findViewById(R.id.description);
        image = itemView.findViewById(R.id.image);
        spacer = itemView.findViewById(R.id.spacer);
        topLine = itemView.findViewById(R.id.top_line);
        bottomSpacer = itemView.findViewById(R.id.bottom_spacer);

    }
}
