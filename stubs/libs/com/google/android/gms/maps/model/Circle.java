/*
 * Stand-in for a Google Play services map circle.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Circle {

    private final GoogleMap map;
    private final LatLng center;
    private final double radius;

    /**
     * Unlike the library's, this constructor is public.
     */
    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
