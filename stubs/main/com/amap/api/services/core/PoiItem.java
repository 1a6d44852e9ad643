// Stand-in for the AMap search SDK's PoiItem: one place a POI search can find (a run fills the
// list through PoiSearch.addPoi).
package com.amap.api.services.core;

public final class PoiItem {
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private String typeDes = "";

    public PoiItem(String poiId, LatLonPoint point, String title, String snippet) {
        // poiId is dropped here; AMap's PoiItem keeps it and returns it from getPoiId.
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The type names, e.g. "学校"; a query's type matches when one of its names is contained here. */
    public String getTypeDes() {
        return typeDes;
    }

    public void setTypeDes(String typeDes) {
        this.typeDes = typeDes;
    }
}
