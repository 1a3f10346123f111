// Stand-in for play-services-maps' Circle (see MapView): a circle added to the stand-in map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
