// Stand-in for the AMap search SDK's DriveRouteResult: never produced here (only walking routes are
// searched); it exists for OnRouteSearchListener.
package com.amap.api.services.route;

public final class DriveRouteResult {
    private DriveRouteResult() {
    }
}
