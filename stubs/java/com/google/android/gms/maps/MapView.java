// Stand-in for play-services-maps' MapView: the real view hosts Google's map renderer, which needs
// Google Play services and does not run here. This one is a plain view that hands getMapAsync's
// callback its GoogleMap (the stand-in map, which keeps camera, markers, circles and settings) and
// draws that map's circles and markers around the camera target on a plain background
// (Web Mercator scale, 256 dp per world at zoom 0). The lifecycle calls the host forwards do nothing.
// The library's own MapView, GoogleMap, UiSettings, CameraUpdate(Factory), Marker and Circle are left
// out of the class path (android-deps/pom.xml); the library's option and position classes are used.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8ECE0);
    }

    /** Calls back on the main thread with this view's map, as the real view does once its map is there. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        if (camera == null) return;
        // world size in pixels at the camera's zoom; the camera target sits in the middle of the unpadded area
        double world = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
        float cx = (getWidth() + map.padding[0] - map.padding[2]) / 2f;
        float cy = (getHeight() + map.padding[1] - map.padding[3]) / 2f;
        for (Circle c : map.getCircles()) {
            float x = cx + x(c.getCenter(), camera.target, world);
            float y = cy + y(c.getCenter(), camera.target, world);
            float r = (float) (c.getRadius() * world / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(c.getCenter().latitude))));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(x, y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker m : map.getMarkers()) {
            canvas.drawCircle(cx + x(m.getPosition(), camera.target, world), cy + y(m.getPosition(), camera.target, world),
                    8 * getResources().getDisplayMetrics().density, paint);
        }
    }

    private static float x(LatLng p, LatLng target, double world) {
        return (float) ((p.longitude - target.longitude) / 360 * world);
    }

    private static float y(LatLng p, LatLng target, double world) {
        return (float) ((mercator(target.latitude) - mercator(p.latitude)) * world);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }
}
