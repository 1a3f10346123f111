/*
 * Base row holder that finds the title text view once by id and empties it in clear, so a recycled
 * row shows no stale title.
 */
package viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.item_title);
    }

    public void clear(){
        title.setText(null);
    }
}
