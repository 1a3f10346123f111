/*
 * Binds cached group entries into rows that show the group and contact name next to a join button.
 * Pressing the button passes that row's item to the CallbackHost's attach method, but only while
 * no sync is running; during a sync a long toast is shown instead.
 */
package alert.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import app.callbacks.CallbackHost;
import model.CachedItem;

import java.util.List;

public class GroupJoinAdapter extends InflatingArrayAdapter<CachedItem> {
    private Activity activity;
    private CallbackHost listener;

    public GroupJoinAdapter(Activity activity, int resource, List<CachedItem> items, CallbackHost listener) {
        super(activity, resource, items);

        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled as a list item, so only the join button inside it reacts to taps.
        return false;
    }

    @Override
    protected void bindView(final CachedItem item, View view, int index) {
        TextView txtGroupName = view.findViewById(R.id.group_name);
        TextView txtContactName = view.findViewById(R.id.contact_name);
        txtContactName.setText(item.contactName);
        txtGroupName.setText(item.groupName);
        Button btnJoin = view.findViewById(R.id.joinGroup);
        // A new listener is set on each bind, so a recycled row's button always captures the item
        // currently shown.
        btnJoin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SyncHelper.isSyncRunning(GroupJoinAdapter.this.getContext()))
                    GroupJoinAdapter.this.listener.attach(item);
                else
                    Toast.makeText(activity, activity.getResources().getString(R.string.new_spots_ongoningsync), Toast.LENGTH_LONG).show();
            }
        });
    }
}
