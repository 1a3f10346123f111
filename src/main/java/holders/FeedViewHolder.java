package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;

/**
 * The parts every feed row has: poster, group, date, title, the social bar (likes and comments)
 * and the last comment. trackedView is the row's top part, whose showing counts as a view of the
 * post.
 */
public class FeedViewHolder extends RecyclerView.ViewHolder {
    public View trackedView;
    public TextView posterName, lastComment, likeLabel, likeCount, likeNames, commentCount,
            groupName, subGroupName, date, title;
    public ImageView commentIcon, secondaryIcon, likeNamesIcon, likeIcon, avatar;
    public View socialBar, commentButton, likeButton;

    public FeedViewHolder(View itemView) {
        super(itemView);
        trackedView = itemView.findViewById(R.id.top_texts);
        posterName = itemView.findViewById(R.id.poster_name);
        lastComment = itemView.findViewById(R.id.last_comment);
        likeLabel = itemView.findViewById(R.id.like_label);
        likeCount = itemView.findViewById(R.id.like_count);
        likeNames = itemView.findViewById(R.id.like_names);
        commentCount = itemView.findViewById(R.id.comment_count);
        groupName = itemView.findViewById(R.id.group_name);
        subGroupName = itemView.findViewById(R.id.sub_group_name);
        date = itemView.findViewById(R.id.date);
        title = itemView.findViewById(R.id.title);
        commentIcon = itemView.findViewById(R.id.comment_icon);
        secondaryIcon = itemView.findViewById(R.id.secondary_icon);
        likeNamesIcon = itemView.findViewById(R.id.like_names_icon);
        likeIcon = itemView.findViewById(R.id.like_icon);
        avatar = itemView.findViewById(R.id.avatar);
        socialBar = itemView.findViewById(R.id.social_bar);
        commentButton = itemView.findViewById(R.id.comment_button);
        likeButton = itemView.findViewById(R.id.like_button);
    }

    /** Blanks the texts a placeholder row must not show from an earlier item. */
    public void clear() {
        for (TextView t : new TextView[]{posterName, lastComment, likeCount, likeNames, commentCount,
                groupName, subGroupName, date, title}) {
            if (t != null) t.setText(null);
        }
    }
}
