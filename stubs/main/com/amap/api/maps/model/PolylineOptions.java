// Stand-in for the AMap map SDK's PolylineOptions: the look of a new Polyline. Nothing is drawn.
package com.amap.api.maps.model;

public final class PolylineOptions {

    /** Drawing only: nothing is drawn. */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public PolylineOptions width(float width) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public PolylineOptions color(int color) {
        return this;
    }
}
