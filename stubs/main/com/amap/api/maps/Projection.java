// Stand-in for the AMap map SDK's Projection: map-view pixels to points, Web Mercator at the
// camera's zoom with the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        if (point.x == width / 2 && point.y == height / 2) return camera.target;
        // Tilt and bearing are ignored, so this holds only for a flat, unrotated camera; the SDK's
        // projection follows both.
        double world = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double cx = (camera.target.longitude + 180) / 360 * world;
        double cy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double x = cx + point.x - width / 2.0;
        double y = cy + point.y - height / 2.0;
        double lng = x / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / world)));
        return new LatLng(lat, lng);
    }
}
