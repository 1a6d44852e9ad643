/*
 * Turns one walking route search result into map drawings and a camera move. The constructor
 * flattens the start point, every step's polyline points and the end point into one ordered list.
 * addToMap draws that list as one line plus markers, and zoomToSpan reads the same list to frame
 * it. addToMap and removeFromMap share the polyline and marker fields, so each addToMap call first
 * clears whatever the previous one drew.
 */
package com.obroro.baike.controller.map;

import android.content.Context;
import android.util.DisplayMetrics;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.obroro.baike.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one walking route on the map: a line from the start through every step's points to the
 * end, a start marker titled "起点" and, for a booked bike, an end marker titled "终点" (without a
 * booking the tapped bike's own marker already marks the end).
 */
public class WalkRouteOverlay {

    private static final String START_TITLE = "起点";
    private static final String END_TITLE = "终点";
    /**
     * Bounds for zoomToSpan. The computed zoom is clamped to this range, and MAX_ZOOM is also the
     * result when all route points coincide and neither axis has any span.
     */
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    private final Context mContext;
    private final AMap mAMap;
    private final LatLng startPoint;
    private final LatLng endPoint;
    /**
     * Ordered route points. The list always begins with startPoint and ends with endPoint, so it
     * holds at least two points even when the path is null or has no steps.
     */
    private final List<LatLng> routePoints = new ArrayList<>();
    /**
     * Handles to what addToMap drew, kept so removeFromMap can take them off the map again;
     * polyline is null whenever no line is drawn.
     */
    private final List<Marker> markers = new ArrayList<>();
    private Polyline polyline;

    public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        mContext = context;
        mAMap = amap;
        // start and target are read by toLatLng, so neither may be null.
        startPoint = toLatLng(start);
        endPoint = toLatLng(target);
        routePoints.add(startPoint);
        if (path != null && path.getSteps() != null) {
            for (WalkStep step : path.getSteps()) {
                // A step without a polyline is skipped rather than ending the loop, so the steps
                // after it still add their points.
                if (step == null || step.getPolyline() == null) {
                    continue;
                }
                for (LatLonPoint point : step.getPolyline()) {
                    routePoints.add(toLatLng(point));
                }
            }
        }
        routePoints.add(endPoint);
    }

    /**
     * Adds the line and the markers; isBook also adds the end marker. Anything this overlay drew
     * before is removed first.
     */
    public void addToMap(boolean isBook) {
        // Clearing first keeps repeated calls from stacking lines and markers; with a null map the
        // old drawings are still cleared before returning.
        removeFromMap();
        if (mAMap == null) {
            return;
        }
        // The width is 6 density-independent pixels: at density 3 the line is 18 px wide.
        polyline = mAMap.addPolyline(new PolylineOptions()
                .addAll(routePoints)
                .width(mContext.getResources().getDisplayMetrics().density * 6)
                .color(mContext.getResources().getColor(R.color.app_style)));
        // Anchor (0.5, 1) puts the bottom centre of the icon on the point, so a pin image touches
        // the exact location.
        markers.add(mAMap.addMarker(new MarkerOptions()
                .position(startPoint)
                .title(START_TITLE)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_position))
                .anchor(0.5f, 1)));
        if (isBook) {
            markers.add(mAMap.addMarker(new MarkerOptions()
                    .position(endPoint)
                    .title(END_TITLE)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.end_position))
                    .anchor(0.5f, 1)));
        }
    }

    /**
     * Removes the line and markers this overlay added; safe to call when nothing is drawn.
     */
    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        // Every marker is removed before the list is cleared, so a second call finds an empty list
        // and a null polyline and does nothing.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * Moves the camera to the middle of the route at the largest zoom that shows the whole route
     * inside the screen less padding pixels on every side (at least a fifth of the screen is
     * kept for the route).
     */
    public void zoomToSpan(int padding) {
        if (mAMap == null) {
            return;
        }
        // Bounding box of all route points. The list is never empty, so the initial extremes are
        // always replaced by real coordinates.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (LatLng point : routePoints) {
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLon = Math.min(minLon, point.longitude);
            maxLon = Math.max(maxLon, point.longitude);
        }
        LatLng center = new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Usable pixels after padding on both sides, but never below a fifth of the screen: a 1080
        // px wide screen with padding 600 gives 1080 - 1200 < 0, so 1080 / 5 = 216 px is used.
        double width = Math.max(metrics.widthPixels - 2 * padding, metrics.widthPixels / 5);
        double height = Math.max(metrics.heightPixels - 2 * padding, metrics.heightPixels / 5);
        // Web Mercator: at zoom z the world is 256 * 2^z pixels across; spans are world fractions.
        double xSpan = (maxLon - minLon) / 360.0;
        // The latitude span is measured in Mercator world fractions, so the same number of degrees
        // counts for more far from the equator.
        double ySpan = Math.abs(mercatorY(maxLat) - mercatorY(minLat));
        // Each axis gives the zoom at which its span exactly fills the usable pixels, and the
        // smaller one wins so both fit. Example: xSpan 0.001 with width 880 gives log2(880 /
        // 0.256) ≈ 11.75.
        double zoom = MAX_ZOOM;
        if (xSpan > 0) {
            zoom = Math.min(zoom, log2(width / (256 * xSpan)));
        }
        if (ySpan > 0) {
            zoom = Math.min(zoom, log2(height / (256 * ySpan)));
        }
        // The fractional zoom is kept; only the 3 to 19 range is enforced.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
    }

    /**
     * Web Mercator y as a fraction of the world height: 0.5 at the equator and smaller going
     * north, so maxLat maps to the smaller value and abs is taken above.
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Copies the coordinates from the search SDK's point type into the map SDK's type.
     */
    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
