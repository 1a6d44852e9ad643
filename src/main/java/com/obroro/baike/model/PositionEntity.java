/*
 * Mutable holder of a location fix: coordinates, accuracy, a type code, a city and an address.
 */
package com.obroro.baike.model;

/**
 * A located or reverse-geocoded position handed to OnLocationGetListener. Public fields, filled
 * by LocationTask / RegeocodeTask and read directly by the listeners.
 */
public class PositionEntity {
    public double latitue;
    public double longitude;
    /**
     * Radius of the fix in metres, drawn as the accuracy circle.
     */
    public float accuracy;
    /**
     * The primitive fields default to 0, so an unfilled entity reads as position 0,0 with accuracy
     * 0.
     */
    public int locationType;
    public String city;
    public String address;
}
