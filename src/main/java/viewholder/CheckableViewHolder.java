/*
 * Holds the title text and check box of a checkable list row, looked up once by id so an adapter
 * can bind them without searching again.
 */
package viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;

public class CheckableViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public CheckBox check;

    public CheckableViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        check = (CheckBox) itemView.findViewById(R.id.check);
    }
}
