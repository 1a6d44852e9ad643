// Stand-in for the AMap search SDK's RegeocodeQuery: the point to describe.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public final class RegeocodeQuery {
    private final LatLonPoint point;

    /** radius and latLonType are not used: the answer is built from the point itself. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
