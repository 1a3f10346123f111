package app.request;

import android.graphics.Bitmap;

/**
 * Represents a request carrying a {@link Bitmap}.
 * Extends TaskResult; no key, tag, type, or retry flag provided.
 */
public class BitmapRequest extends TaskResult {
    private Bitmap bitmap;

    /** @return bitmap associated with this request. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Passes null key, tag and type to TaskResult. The bitmap field starts null.
     */
    protected BitmapRequest() {
        super(null,null,null,false);
    }
}
