/*
 * Shows a fixed list of views in a list widget, with every row disabled. A null entry is built by
 * newView the first time it is shown and stored back into the list, so the list must support set
 * and later calls reuse the built view.
 */
package app.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ViewListAdapter extends BaseAdapter {
    private List<View> items;

    public ViewListAdapter(List<View> items) {
        this.items = items;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so the list never hands one row's view to another
     * position as convertView.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = this.items.get(position);
        if (rowView == null) {
            rowView = this.newView(position, parent);
            this.items.set(position, rowView);
        }
        return rowView;
    }

    /**
     * At least 1 is returned because list widgets reject a type count below 1, which an empty list
     * would otherwise give.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, this.getCount());
    }

    protected View newView(int position, ViewGroup parent) {
        throw new RuntimeException("You must override newView()!");
    }
}
