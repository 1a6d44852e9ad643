// Stand-in for the AMap search SDK's RideRouteResult: never produced here (only walking routes are
// searched); it exists for OnRouteSearchListener.
package com.amap.api.services.route;

public final class RideRouteResult {
    private RideRouteResult() {
    }
}
