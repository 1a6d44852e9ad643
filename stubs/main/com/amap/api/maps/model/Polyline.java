// Stand-in for the AMap map SDK's Polyline: keeps its points. Nothing is drawn.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> overlays;
    private final List<LatLng> points;

    /** Called by AMap.addPolyline, which passes the list of overlays it keeps. */
    public Polyline(List<Object> overlays, PolylineOptions options) {
        this.overlays = overlays;
        this.points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        overlays.remove(this);
    }
}
