// Stand-in for the AMap trace SDK's TraceLocation: one recorded point of a track.
package com.amap.api.trace;

public final class TraceLocation {
    /**
     * Only latitude and longitude are kept; AMap's TraceLocation also holds speed, bearing and
     * time.
     */
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
