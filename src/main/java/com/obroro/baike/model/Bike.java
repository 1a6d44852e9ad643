/*
 * Holds one bike's number and AMap LatLng position, a gift flag, a list of destination strings and
 * a power value kept as text. Every value comes in through the constructor and can be replaced by
 * its setter.
 */
package com.obroro.baike.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class Bike {

    private String bikeNo;
    private LatLng latLng;
    private boolean hasGift;
    private List<String> destination;
    private String power;
    /**
     * The destination list is stored by reference, so later changes to the caller's list show up
     * through getDestination. A null list stays null.
     */
    public Bike(String bikeNo, LatLng latLng, boolean hasGift,List<String> destination,String power) {

        this.bikeNo = bikeNo;
        this.latLng = latLng;
        this.hasGift = hasGift;
        this.destination = destination;
        this.power = power;

    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public List<String> getDestination() {
        return destination;
    }

    public void setDestination(List<String> destination) {
        this.destination = destination;
    }

    /**
     * Boolean getter for hasGift; it is false unless the constructor or setHasGift set it.
     */
    public boolean isHasGift() {
        return hasGift;
    }

    public void setHasGift(boolean hasGift) {
        this.hasGift = hasGift;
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
}
