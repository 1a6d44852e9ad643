/*
 * Holds one bike's number, its position as an AMap LatLng, and its power and status as plain
 * strings, set through the constructor or setters.
 */
package com.obroro.baike.model;

import com.amap.api.maps.model.LatLng;

public class AdoptBike {

    private String bikeNo;
    private LatLng latLng;
    private String power;
    private  String status;

    /**
     * All values are stored as given, with no null or format checks.
     */
    public AdoptBike(String bikeNo, LatLng latLng, String power, String status) {
        this.bikeNo = bikeNo;
        this.latLng = latLng;
        this.power = power;
        this.status = status;
    }
    public String getBikeNo() {
        return bikeNo;
    }

    public void setBikeNo(String bikeNo) {
        this.bikeNo = bikeNo;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
