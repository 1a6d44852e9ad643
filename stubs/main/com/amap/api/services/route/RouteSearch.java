// Stand-in for the AMap search SDK's RouteSearch: AMap's servers can't be had, so a walking
// route is the straight line between the two points: one path, one step, its length computed,
// its time at walking pace (1.2 m/s). The answer comes on the main looper with code 1000.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RouteSearch {
    private static final double WALKING_SPEED_M_PER_S = 1.2;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static final class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static final class WalkRouteQuery {
        private final FromAndTo fromAndTo;

        /** mode is not used: there is one way to walk a straight line. */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint from = query.fromAndTo.from;
        LatLonPoint to = query.fromAndTo.to;
        float distance = AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()));
        List<WalkStep> steps = new ArrayList<WalkStep>();
        steps.add(new WalkStep(Arrays.asList(from, to)));
        List<WalkPath> paths = new ArrayList<WalkPath>();
        // The time is the straight-line length at a fixed pace, so 600 m gives 600 / 1.2 = 500 s.
        // AMap takes the duration from the routed path.
        paths.add(new WalkPath(distance, Math.round(distance / WALKING_SPEED_M_PER_S), steps));
        final WalkRouteResult result = new WalkRouteResult(from, to, paths);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onWalkRouteSearched(result, 1000);
            }
        });
    }
}
