/*
 * Adds a file post's icon, type badge, label and extra line to the common feed row views. Each one
 * is looked up once here, so binding does not search the layout again.
 */
package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

/** A file post: file icon, type badge and an extra line. */
public class FileViewHolder extends FeedViewHolder {
    public View extraContainer;
    public TextView extraText, fileTypeBadge, typeLabel;
    public ImageView fileIcon;

    public FileViewHolder(View itemView) {
        super(itemView);
        // Any view whose id the layout lacks stays null.
        extraContainer = itemView.findViewById(R.id.extra_container);
        extraText = itemView.findViewById(R.id.extra_text);
        fileTypeBadge = itemView.findViewById(R.id.file_type_badge);
        typeLabel = itemView.findViewById(R.id.type_label);
        fileIcon = itemView.findViewById(R.id.file_icon);
    }
}
