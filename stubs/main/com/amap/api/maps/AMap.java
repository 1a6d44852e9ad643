// Stand-in for the AMap map SDK's map controller: keeps overlays (markers, circles, polylines)
// and camera state, draws nothing. Once its MapView is created and resumed it reports the map
// loaded and the camera settled; each camera move is reported through OnCameraChangeListener.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Object> overlays = new ArrayList<Object>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    // Nothing is drawn, so only a run's tapMarker reaches it.
    private OnMarkerClickListener markerClickListener;
    private boolean loadPosted;
    private boolean destroyed;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, overlays, options);
        overlays.add(marker);
        return marker;
    }

    /** For runs: a tap on the marker, reported as the map reports one; false when no listener is set. */
    public boolean tapMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(overlays, options);
        overlays.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(overlays, options);
        overlays.add(polyline);
        return polyline;
    }

    /** Removes every overlay. */
    public void clear() {
        overlays.clear();
    }

    /** The markers the map holds, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // Every marker is listed whatever the camera shows, while the SDK's getMapScreenMarkers
        // lists only markers inside the visible area.
        List<Marker> markers = new ArrayList<Marker>();
        for (Object o : overlays) {
            if (o instanceof Marker) markers.add((Marker) o);
        }
        return markers;
    }

    /** For runs (the SDK has no such call): the circles the map holds, in the order they were added. */
    public List<Circle> getCircles() {
        List<Circle> circles = new ArrayList<Circle>();
        for (Object o : overlays) {
            if (o instanceof Circle) circles.add((Circle) o);
        }
        return circles;
    }

    /** Moves the camera at once; the listener hears of it on the main looper. */
    public void animateCamera(CameraUpdate update) {
        camera = update.apply(camera);
        final CameraPosition moved = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || cameraChangeListener == null) return;
                // One onCameraChange per move here, whereas the SDK calls it repeatedly while an
                // animated move runs.
                cameraChangeListener.onCameraChange(moved);
                cameraChangeListener.onCameraChangeFinish(moved);
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /** MapView: created and resumed, so the map loads (once) and its first camera settles. */
    void onViewReady() {
        if (loadPosted) return;
        loadPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
                if (!destroyed && cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(camera);
            }
        });
    }

    void onViewDestroyed() {
        destroyed = true;
    }
}
