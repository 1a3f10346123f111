package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Recently loaded images by URL, each already scaled to sizeDp wide and, with a corner ratio,
 * given rounded corners (see ImageLoader).
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {
    private static final int MAX_ENTRIES = 64;

    private final int sizeDp;
    private final float cornerRatio;

    public BitmapLruCache(int sizeDp) {
        this(sizeDp, 0f);
    }

    public BitmapLruCache(int sizeDp, float cornerRatio) {
        super(MAX_ENTRIES);
        this.sizeDp = sizeDp;
        this.cornerRatio = cornerRatio;
    }

    public int getSizeDp() {
        return sizeDp;
    }

    public float getCornerRatio() {
        return cornerRatio;
    }
}
