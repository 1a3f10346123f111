package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Screen-size helpers: dp to pixels, tablet check, screen width, and bitmaps sized in dp.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /** @return dp converted to whole pixels with the device density. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** @return true when the smallest screen width is at least 600dp; false for a null context. */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /** @return the activity's screen width in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return a widthDp x heightDp bitmap with a light grey vertical gradient, used behind the
     * contact header.
     */
    public static Bitmap createBackground(int widthDp, int heightDp) {
        int width = dpToPx(widthDp);
        int height = dpToPx(heightDp);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, 0xFFF2F2F2, 0xFFD6D6D6, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /**
     * Scales source to sizeDp wide, keeping its aspect ratio. With rounded set, the corners are
     * rounded with a radius of cornerRatio times the new width.
     */
    public static Bitmap scaleBitmap(Bitmap source, boolean rounded, int sizeDp, float cornerRatio) {
        int width = dpToPx(sizeDp);
        int height = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (!rounded) {
            return scaled;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = width * cornerRatio;
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return output;
    }
}
