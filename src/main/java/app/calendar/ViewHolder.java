package app.calendar;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Row holder base for list adapters: the profile photo view and the position the row shows.
 */
public class ViewHolder {
    public SimpleDraweeView photoView;
    public int position;
}
