/*
 * A SignalManager subclass for geofence parking that only passes the map on.
 */
package com.obroro.baike.controller.map;

import com.amap.api.maps.AMap;

public class GeofenceParkingManager extends SignalManager{
    public GeofenceParkingManager(AMap amap) {
        super(amap);
    }

}
