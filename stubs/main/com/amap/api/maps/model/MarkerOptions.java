// Stand-in for the AMap map SDK's MarkerOptions: the values a new Marker starts with.
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /** Drawing only: nothing is drawn. */
    public MarkerOptions setFlat(boolean flat) {
        return this;
    }

    /** No info windows are shown. */
    public MarkerOptions infoWindowEnable(boolean enabled) {
        return this;
    }

    /** Nothing can be dragged: there is no touch on the map. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
