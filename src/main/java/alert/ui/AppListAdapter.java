/*
 * Shows a list of WithGroupName records as simple_item rows, each showing the record's groupName.
 * A row is inflated only when the list passes no convertView. Its TextView is looked up once, kept
 * in an AppViewHolder and stored as the view's tag, so later binds of a recycled row skip the
 * lookup.
 */
package alert.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication.WithGroupName;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	List<WithGroupName> items;
	LayoutInflater inflater;

	public AppListAdapter(Context ctx, List<WithGroupName> items) {
		this.items = items;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this gets the same
		// inflater service.
		inflater = (LayoutInflater) ctx
				.getSystemService("layout_inflater");
	}

	@Override
	public WithGroupName getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id follows the slot rather than the record when
		// the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WithGroupName app = getItem(position);

		AppViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.simple_item, parent, false);
			holder = new AppViewHolder();
			holder.label = convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}

		holder.label.setText(app.groupName);
		return convertView;
	}

	static class AppViewHolder {
		TextView label;
	}
}
