/*
 * Concatenates ListAdapters into one ListView adapter. Every position-based call walks the pieces
 * in order, subtracting each piece's count until the position falls inside one, then delegates
 * with that local position. View type numbers are shifted so pieces never share one, and a single
 * observer turns any piece's data change into a change of the whole list. Pieces can only be
 * added.
 */
package alert.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.ViewListAdapter;

/**
 * One list made of pieces, in the order they were added: adapters, and single views (headers,
 * section titles) that are wrapped in a ViewListAdapter. A change in any piece is a change of the
 * whole list.
 */
public class ContactAdapter extends BaseAdapter {
    private final List<ListAdapter> pieces = new ArrayList<>();
    /**
     * One observer serves every piece, so a change in any one of them makes the ListView re-query
     * the whole combined list.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        // The observer is registered when the piece is added and is not unregistered anywhere in
        // this class.
        adapter.registerDataSetObserver(observer);
    }

    public void addView(View view) {
        // The view becomes a one-row piece of its own.
        List<View> views = new ArrayList<>(1);
        views.add(view);
        addAdapter(new ViewListAdapter(views));
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Example: with pieces of 3 and 5 rows, position 4 skips the first piece (4 - 3 = 1) and
        // returns item 1 of the second. A position past the end falls through to null.
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getViewTypeCount();
        }
        // Returns at least 1, because with no pieces the sum would be 0 and ListView needs one or
        // more view types.
        return Math.max(total, 1);
    }

    /**
     * Each piece's view types follow those of the pieces before it, so no two pieces share one.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                // Example: if the first piece has 2 types and the second reports type 1, the
                // combined type is 3. Negative types, such as the ignore type, pass through
                // unshifted.
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += piece.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled row by row, so each piece decides for
        // its own rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                // The convertView is passed on unchanged. Recycled views are matched by view type,
                // and types are unique per piece, so it comes from this same piece.
                return piece.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
