/*
 * Stand-in for Google Play services' circle options.
 */
package com.google.android.gms.maps.model;

public class CircleOptions {

    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The colour only paints the drawn circle, and the stand-in draws nothing.
     */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
