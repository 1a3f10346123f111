/*
 * Shows comments, each a ContactProfile, in comment_list_item rows with the author's name, a
 * formatted date, the comment text from getDisplayName and a profile picture. It also wires each
 * row's report control through EventBus, using the host screen's contact id, token and extras.
 * setComments swaps the list and redraws it, and a null list counts as empty.
 */
package alert.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.facebook.drawee.view.SimpleDraweeView;

import cache.BitmapLruCache;
import app.core.DateFormatter;
import app.calendar.ViewHolder;
import app.callbacks.ItemScreen;
import events.EventBus;
import imaging.ImageLoader;
import app.model.ContactProfile;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

    /**
     * The photo view and position fields come from the inherited ViewHolder.
     */
    public static class CommentViewHolder extends ViewHolder {
        public TextView nameView;
        public TextView reportView;
        public TextView commentView;
        public TextView dateView;
    }

    private List<ContactProfile> comments;
    private Long                 ownerId;
    private LayoutInflater       inflater;
    /**
     * One cache per adapter, passed to every ImageLoader.load call made for its rows.
     */
    private BitmapLruCache       imageCache = new BitmapLruCache(45);
    private ItemScreen host;

    /**
     * The host must already have an activity here to supply the inflater. ownerId is passed
     * unchanged to every report request.
     */
    public CommentListAdapter(ItemScreen host, List<ContactProfile> comments, Long ownerId) {
        this.inflater = (LayoutInflater) host.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.host = host;
        this.comments = comments;
        this.ownerId = ownerId;
    }

    /**
     * With no photo URL the contacts drawable is shown, so a recycled row does not keep the
     * previous author's picture.
     */
    private void loadProfilePicture(ViewHolder holder, ContactProfile item, int position) {
        if (item.getPhotoUrl() == null) {
            holder.photoView.setImageResource(R.drawable.contacts);
        } else {
            ImageLoader.load(holder.photoView, item.getPhotoUrl(), imageCache);
        }
    }

    /**
     * The given list is stored as is, not copied; notifyDataSetChanged makes the list call getView
     * again for visible rows.
     */
    public void setComments(List<ContactProfile> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (comments == null) {
            return 0;
        }
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        View view;
        if (convertView == null) {
            // Passing the parent with false lets the parent's layout params apply, while the
            // ListView still attaches the row itself.
            view = inflater.inflate(
                    R.layout.comment_list_item,
                    parent, false);

            holder = new CommentViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.who);
            holder.reportView = (TextView) view.findViewById(R.id.report_comment);
            holder.commentView = (TextView) view.findViewById(R.id.comment);
            holder.photoView = (SimpleDraweeView) view.findViewById(R.id.profile_picture);
            holder.dateView = view.findViewById(R.id.date);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CommentViewHolder) view.getTag();
        }

        final ContactProfile item = comments.get(position);

        holder.nameView.setText(item.getName());

        holder.dateView.setText(DateFormatter.format(item));

        holder.commentView.setText(item.getDisplayName());
        holder.position = position;
        loadProfilePicture(holder, item, position);

        // Wire the report action of this comment
        String extContactId = host.getExtras().getString("extContactId");
        EventBus.getInstance().request(host, holder.reportView, host.getMyContactId(), host.getToken(),
            extContactId, "C", item.getRole(), item.getGroupId(), ownerId, "Comment",
                                       item.getPhone(), item.getFirstName(), item.getDisplayName());
        return view;
    }
}
