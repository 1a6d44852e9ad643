// Stand-in for the AMap map SDK's Polyline: an overlay of the map. Nothing is drawn.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Object> overlays;

    /** Called by AMap.addPolyline, which passes the list of overlays it keeps. */
    public Polyline(List<Object> overlays, PolylineOptions options) {
        this.overlays = overlays;
    }

    public void remove() {
        overlays.remove(this);
    }
}
