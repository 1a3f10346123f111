/*
 * Shows string pairs as dialog rows: element 0 is an optional type caption and element 1 is the
 * value, so each array needs at least two elements.
 */
package alert.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.R;

import java.util.List;

public class DialogValueAdapter extends InflatingArrayAdapter<String[]> {

	
	public DialogValueAdapter(Activity context, int layoutResourceId, List<String[]> objects) {
		super(context, layoutResourceId, objects);
	}

	@Override
	protected void bindView(String[] item, View view, int pos) {
		final TextView txtView = view.findViewById(R.id.dialog_value);
		final TextView typeView = view.findViewById(R.id.dialog_type);
		// A null or empty type hides the caption view instead of showing an empty line.
		if(!TextUtils.isEmpty(item[0]))
			typeView.setText(item[0]);
		else
			typeView.setVisibility(View.GONE);
		txtView.setText(item[1]);
	}
}
