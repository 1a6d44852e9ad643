// Stand-in for the AMap search SDK's WalkRouteResult: the paths found between two points.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public final class WalkRouteResult {
    private final LatLonPoint startPos;
    private final LatLonPoint targetPos;
    private final List<WalkPath> paths;

    WalkRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<WalkPath> paths) {
        this.startPos = startPos;
        this.targetPos = targetPos;
        this.paths = paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }

    public List<WalkPath> getPaths() {
        return paths;
    }
}
