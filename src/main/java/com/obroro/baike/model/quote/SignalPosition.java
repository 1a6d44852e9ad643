/*
 * The outer class has no members and serves only as the namespace for Data, so implementers write
 * SignalPosition.Data and supply a LatLng.
 */
package com.obroro.baike.model.quote;

import com.amap.api.maps.model.LatLng;

/**
 * Holder of the type the map managers draw: anything with a map position (geofence centres).
 */
public class SignalPosition {

    /**
     * A point drawn by SignalManager / CircleManager; the position is also the key of its
     * marker or circle, so equal positions mean the same drawing.
     */
    public interface Data {
        LatLng getPosition();
    }
}
