package imaging;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Map;
import java.util.WeakHashMap;

import cache.BitmapLruCache;
import util.DensityUtil;

/**
 * Loads an image URL into an ImageView through Fresco's image pipeline, scaled and rounded as the
 * cache says, and keeps the result in the cache.
 */
public final class ImageLoader {

    /** The last URL asked for each view, so a late image does not land in a reused row. */
    private static final Map<ImageView, String> pending = new WeakHashMap<>();

    private ImageLoader() {
    }

    /** A null URL leaves the view as it is. */
    public static void load(final ImageView view, final String url, final BitmapLruCache cache) {
        if (url == null) {
            return;
        }
        pending.put(view, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(view.getContext().getApplicationContext());
        }
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), null);
        source.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                // The pipeline's bitmap is released after this call, so the cache keeps its own.
                Bitmap image = DensityUtil.scaleBitmap(bitmap, cache.getCornerRatio() > 0,
                        cache.getSizeDp(), cache.getCornerRatio());
                if (image == bitmap) {
                    image = bitmap.copy(bitmap.getConfig(), false);
                }
                cache.put(url, image);
                if (url.equals(pending.get(view))) {
                    view.setImageBitmap(image);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // The view keeps its placeholder.
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
