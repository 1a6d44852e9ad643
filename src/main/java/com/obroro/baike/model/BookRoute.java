/*
 * Serializable record of a booked route for one bike. It holds start and target coordinates and a
 * timestamp from the constructor. Address and city are filled only through their setters.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class BookRoute implements Serializable {
    /**
     * Coordinates are plain doubles with no range check; each has its own getter and setter.
     */
    private String bikeNo;
    private double mStartlatitue;
    private double mStartlongitude;
    private double mTargetlatitue;
    private double mTargetlongitude;
    /**
     * Not set by the constructor, so these stay null until setAddress or setCity is called.
     */
    private String address;
    private String city;

    /**
     * Boxed Long, so the value may be null; unboxing a null into a long throws
     * NullPointerException.
     */
    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    private Long timeStamp;

    /**
     * Takes latitude before longitude, first for the start and then for the target. Address and
     * city are left null.
     */
    public BookRoute(String bikeNo, double mStartlatitue, double mStartlongitude, double mTargetlatitue, double mTargetlongitude, Long timeStamp) {
        this.bikeNo = bikeNo;
        this.mStartlatitue = mStartlatitue;
        this.mStartlongitude = mStartlongitude;
        this.mTargetlatitue = mTargetlatitue;
        this.mTargetlongitude = mTargetlongitude;
        this.timeStamp = timeStamp;
    }

    public String getBikeNo() {
        return bikeNo;
    }

    public void setBikeNo(String bikeNo) {
        this.bikeNo = bikeNo;
    }

    public double getmStartlatitue() {
        return mStartlatitue;
    }

    public void setmStartlatitue(double mStartlatitue) {
        this.mStartlatitue = mStartlatitue;
    }

    public double getmStartlongitude() {
        return mStartlongitude;
    }

    public void setmStartlongitude(double mStartlongitude) {
        this.mStartlongitude = mStartlongitude;
    }

    public double getmTargetlatitue() {
        return mTargetlatitue;
    }

    public void setmTargetlatitue(double mTargetlatitue) {
        this.mTargetlatitue = mTargetlatitue;
    }

    public double getmTargetlongitude() {
        return mTargetlongitude;
    }

    public void setmTargetlongitude(double mTargetlongitude) {
        this.mTargetlongitude = mTargetlongitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
