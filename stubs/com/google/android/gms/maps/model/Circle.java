// Stand-in for Google Maps' Circle (not served here).
package com.google.android.gms.maps.model;

/**
 * Keeps only the centre and radius; setRadius just stores the value and redraws nothing, unlike
 * Google Maps.
 */
public final class Circle {
    private final LatLng mCenter;
    private double mRadius;

    public Circle(CircleOptions options) {
        mCenter = options.center;
        mRadius = options.radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
