// Stand-in for the AMap map SDK's Circle: keeps centre and radius (metres). Nothing is drawn.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> overlays;
    private LatLng center;
    private double radius;

    /** Called by AMap.addCircle, which passes the list of overlays it keeps. */
    public Circle(List<Object> overlays, CircleOptions options) {
        this.overlays = overlays;
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /** Drawing only: nothing is drawn. */
    public void setVisible(boolean visible) {
    }

    public void remove() {
        overlays.remove(this);
    }
}
