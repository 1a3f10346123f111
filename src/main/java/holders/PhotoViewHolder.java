/*
 * Adds a photo post's caption and Fresco image view to the common feed row views, found once when
 * the holder is made.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.seltetor.cheetahdirectoryandroidlib.R;

/** A photo post: the picture and its caption. */
public class PhotoViewHolder extends FeedViewHolder {
    public TextView caption;
    public SimpleDraweeView image;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        caption = itemView.findViewById(R.id.caption);
        image = itemView.findViewById(R.id.image);
    }
}
