/*
 * Base class for ArrayAdapter lists that use one row layout. getView inflates layoutResId only
 * when no recycled view is given, then passes the item and row to the subclass's bindView.
 * Subclasses only write the binding, and they can override createItemView to build rows another
 * way.
 */
package alert.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class InflatingArrayAdapter<T> extends ArrayAdapter<T> {
	protected int layoutResId;
	protected LayoutInflater	inflater;

	public InflatingArrayAdapter(Activity context, int layoutResourceId, List<T> objects) {
		super(context, layoutResourceId, objects);
		this.layoutResId = layoutResourceId;
		// The inflater comes from the activity, so rows are inflated with the activity's theme.
		this.inflater = LayoutInflater.from(context);
	}

	protected View createItemView(T item) {
		View v = inflater.inflate(layoutResId, null);
		return v;
	}

	protected abstract void bindView(T item, View view, int pos);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		if (convertView == null) {
			convertView = createItemView(item);
		}
		// A null item is not bound, so a recycled row keeps whatever it showed before.
		if (item != null) {
			// Bind the item to the view
			bindView(item, convertView, position);
		}
		return convertView;
	}

}
