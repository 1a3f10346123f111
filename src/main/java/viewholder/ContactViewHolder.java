/*
 * Holds the views of a contact row and resets them for reuse, with the alphabet header text
 * cleared on its own through clearAlpha.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView userIcon;
    public TextView firstName;
    public ImageView favIcon;
    public TextView groups;

    public View separator;
    public TextView alphaContact;


    public ContactViewHolder(View itemView) {
        super(itemView);
        userIcon = (SimpleDraweeView) itemView.findViewById(R.id.user_icon);
        firstName = (TextView) itemView.findViewById(R.id.first_name);
        favIcon = (ImageView) itemView.findViewById(R.id.fav_on);
        groups = (TextView) itemView.findViewById(R.id.groups);
        alphaContact = (TextView) itemView.findViewById(R.id.alpha_contact);

        separator = itemView.findViewById(R.id.separator);
    }

    /**
     * separator and alphaContact are left untouched here.
     */
    public void clear(){
        firstName.setText(null);
        favIcon.setSelected(false);
        groups.setText(null);
        // The cast picks the String overload of setImageURI; a bare null would also match the Uri
        // overload and would not compile.
        userIcon.setImageURI((String) null);
    }

    public void clearAlpha(){
        alphaContact.setText(null);
    }
}
