/*
 * Feeds a list view with one row per contact, showing its preferred name above a comma-separated
 * list of its group names. The adapter reads the list it was given directly by index, and getView
 * recycles rows by keeping their two text views in a holder stored as the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package alert.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    List<ContactAndProps> contacts;
    LayoutInflater inflater;

    public ContactListAdapter(Context context, List<ContactAndProps> contacts) {
        this.contacts = contacts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Joins group names in list order with ", ", so groups A, B and C give "A, B, C" and one group
     * gives just its name; a null or empty list gives an empty string, which leaves the groups
     * line blank.
     */
    private String getGroupNames(ContactAndProps itm) {
        if (itm.getGroups() == null || itm.getGroups().size() == 0) {
            return "";
        }
        String nms = itm.getGroups().get(0).getName();
        for (int i=1;i<itm.getGroups().size();i++){
            nms = nms + ", " + itm.getGroups().get(i).getName();
        }
        return nms;
    }

    @Override
    public ContactAndProps getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactAndProps contactAndProps = getItem(position);
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.users_item, parent, false);
            holder = new ContactViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.groupsView = convertView.findViewById(R.id.groups);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        holder.nameView.setText(contactAndProps.contact.getPreferredName());
        holder.groupsView.setText(getGroupNames(contactAndProps));
        return convertView;
    }

    static class ContactViewHolder {
        TextView nameView;
        TextView groupsView;
    }
}
