// Stand-in for the AMap map SDK's Marker: keeps position, title, snippet, object and visibility;
// a marker pinned to pixels takes its position from the camera. Nothing is drawn.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

import java.util.List;

public final class Marker {
    private final List<Object> overlays;
    private final AMap map;
    private LatLng position;
    private final String title;
    private final String snippet;
    private Object object;
    private boolean visible = true;
    private Point pinned;

    /** Called by AMap.addMarker, which passes the list of overlays it keeps. */
    public Marker(AMap map, List<Object> overlays, MarkerOptions options) {
        this.map = map;
        this.overlays = overlays;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        if (pinned != null) return map.getProjection().fromScreenLocation(pinned);
        return position;
    }

    public void setPosition(LatLng position) {
        this.pinned = null;
        this.position = position;
    }

    /** Pins the marker to a point of the map view; it then stays there whatever the camera does. */
    public void setPositionByPixels(int x, int y) {
        this.pinned = new Point(x, y);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        overlays.remove(this);
    }

    /** Drawing only: nothing is drawn. */
    public void setZIndex(float zIndex) {
    }

    /** There is no touch on the map, so no marker is ever tapped. */
    public void setClickable(boolean clickable) {
    }

    /** No info windows are shown. */
    public void setInfoWindowEnable(boolean enabled) {
    }

    /** No info windows are shown. */
    public void hideInfoWindow() {
    }
}
