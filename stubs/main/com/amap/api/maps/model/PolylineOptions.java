// Stand-in for the AMap map SDK's PolylineOptions: the points of a new Polyline.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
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
