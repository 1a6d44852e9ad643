/*
 * Immutable row: all five strings are set once in the constructor and only read afterwards, so
 * changing a value means building a new Route.
 */
package com.obroro.baike.model;

/**
 * One row of the "my routes" list, already formatted for display.
 */
public class Route {
    private String routeId;
    private String bikeNo;
    private String startTime;
    private String rideTime;
    private String cost;

    /**
     * Argument order matters because all five are Strings: swapping bikeNo and startTime still
     * compiles but fills the wrong columns.
     */
    public Route(String routeId, String bikeNo, String startTime, String rideTime, String cost) {
        this.routeId = routeId;
        this.bikeNo = bikeNo;
        this.startTime = startTime;
        this.rideTime = rideTime;
        this.cost = cost;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getBikeNo() {
        return bikeNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getRideTime() {
        return rideTime;
    }

    public String getCost() {
        return cost;
    }
}
