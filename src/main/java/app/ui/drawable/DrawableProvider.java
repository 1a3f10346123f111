/*
 * Checks whether a Fresco CloseableImage is handled, and converts it into an Android Drawable.
 */
package app.ui.drawable;

import android.graphics.drawable.Drawable;

import com.facebook.imagepipeline.image.CloseableImage;

public interface DrawableProvider {
    public boolean supports(CloseableImage attribute);
    public Drawable getDrawable(CloseableImage attribute);

}
