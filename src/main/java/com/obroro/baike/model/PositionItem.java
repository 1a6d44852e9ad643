/*
 * Holds one chosen place as an address string and a coordinate pair, with accessors only.
 */
package com.obroro.baike.model;

import java.io.Serializable;

/**
 * A place picked in the search screen. Serializable because it travels in an Intent extra.
 */
public class PositionItem implements Serializable {
    private String address;
    /**
     * Primitive doubles default to 0.0, so an item whose setters were never called points at 0,0
     * instead of being empty; a null address is the way to spot an unfilled item.
     */
    private double latitue;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitue() {
        return latitue;
    }

    public void setLatitue(double latitue) {
        this.latitue = latitue;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
