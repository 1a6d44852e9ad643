/*
 * Reply of the parking zones: each Data entry carries coordinates and a radius and serves as a
 * SignalPosition.Data through getPosition.
 */
package com.obroro.baike.model;

import com.amap.api.maps.model.LatLng;
import com.obroro.baike.model.quote.SignalPosition;

import java.util.List;

/**
 * Reply of the geofence list: one entry per parking zone.
 */
public class GeofenceModel extends BaseDTOModel {

    /**
     * One zone: centre (as drawn on the map) and radius in metres; a range of -1 means no
     * radius of its own.
     */
    public static class Data implements SignalPosition.Data {
        /**
         * The coordinates have setters but no getters; they are read only through getPosition.
         */
        private double latitude;
        private double longitude;
        private double range;

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getRange() {
            return range;
        }

        public void setRange(double range) {
            this.range = range;
        }

        @Override
        public LatLng getPosition() {
            // A new LatLng is built on every call, from the values the setters last stored.
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * Null when the reply omits the list.
     */
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }
}
