// Stand-in for the AMap map SDK's CircleOptions: the values a new Circle starts with.
package com.amap.api.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public CircleOptions fillColor(int color) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
