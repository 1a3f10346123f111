package holders;

import android.view.View;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

/** A text post (news, post, discussion, reminder) or a placeholder row. */
public class TextViewHolder extends FeedViewHolder {
    public TextView typeLabel, body;

    public TextViewHolder(View itemView) {
        super(itemView);
        typeLabel = itemView.findViewById(R.id.type_label);
        body = itemView.findViewById(R.id.body);
    }

    @Override
    public void clear() {
        super.clear();
        if (body != null) body.setText(null);
    }
}
