package app.ui.drawable;

import android.graphics.drawable.Drawable;

import h3.b_2;

public interface DrawableProvider {
    public boolean supports(b_2 attribute);
    public Drawable getDrawable(b_2 attribute);

}
