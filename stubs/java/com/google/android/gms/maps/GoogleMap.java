// Stand-in for play-services-maps' GoogleMap (see MapView): keeps what the app sets on it (camera,
// markers, circles, padding, my-location layer, UI settings) for its view to draw and a run to read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    final int[] padding = new int[4];

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The markers added so far (the stand-in's read-back; the real map keeps them to itself). */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The circles added so far (the stand-in's read-back). */
    public final List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }
}
