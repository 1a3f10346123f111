/*
 * Lists AttributeRow entries on a group screen, each as a type caption above its value. Rows are
 * created and recycled by InflatingArrayAdapter.
 */
package alert.ui;

import android.view.View;
import android.widget.TextView;

import app.helpers.AttributeIndex.AttributeCategory;
import app.helpers.AttributeQuery;
import records.AttributeRow;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupFragment;

import java.util.List;

public class ElementAdapter extends InflatingArrayAdapter<AttributeRow> {

	private AttributeQuery callback;
	private GroupFragment fragment;
	
	public ElementAdapter(GroupFragment host, int layoutResourceId, List<AttributeRow> objects, AttributeQuery callback) {
		super(host.getActivity(), layoutResourceId, objects);
		this.callback = callback;
		fragment = host;
	}

	@Override
	protected void bindView(final AttributeRow item, View view, int pos) {
		final TextView typeView = view.findViewById(R.id.el_type);
		final TextView valueView = view.findViewById(R.id.el_value);
		// Non-social rows add the category to the type, so type "Home" with category "phone" gives
		// "Home phone"; social rows show only the type. The category is compared
		// case-insensitively with the enum constant's name().
		if(!item.getAttribute().getCategory().equalsIgnoreCase(AttributeCategory.SOCIAL.name()))
			typeView.setText(item.type + " " + item.getAttribute().getCategory());
		else
			typeView.setText(item.type);
		valueView.setText(item.getAttribute().getValue());
	}
}
