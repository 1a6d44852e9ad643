/*
 * Converts coordinates between WGS-84 and GCJ-02. The forward direction adds the offset that
 * offset() computes from two polynomial-and-sine series. The reverse direction starts by
 * subtracting one offset, then refines the guess by comparing a round trip with the input. Both
 * directions return points outside a fixed latitude/longitude box unchanged.
 */
package com.obroro.baike.util;

import com.amap.api.maps.model.LatLng;

/**
 * Converts between WGS-84 (GPS, what the server stores) and GCJ-02 (what the map and the AMap
 * location use) with the published GCJ-02 offset formulas on the Krasovsky 1940 ellipsoid.
 * Points outside mainland China have no offset. GCJ-02 to WGS-84 has no closed form; it is found
 * by iterating the forward offset until the round trip differs by less than 1e-9 degrees.
 */
public class GCJ2WGS {

    /** Semi-major axis of the Krasovsky 1940 ellipsoid, metres. */
    private static final double A = 6378245.0;
    /** First eccentricity squared of the Krasovsky 1940 ellipsoid. */
    private static final double EE = 0.00669342162296594323;

    /**
     * GCJ-02 to WGS-84 as {latitude, longitude}.
     */
    public static double[] transform(double lat, double lon) {
        // Same conversion as delta(), returned as a bare {lat, lon} array instead of a LatLng.
        return gcj02ToWgs84(lat, lon);
    }

    /**
     * GCJ-02 to WGS-84.
     */
    public LatLng delta(double lat, double lon) {
        double[] wgs = gcj02ToWgs84(lat, lon);
        return new LatLng(wgs[0], wgs[1]);
    }

    /**
     * WGS-84 to GCJ-02.
     */
    public static LatLng gps84_To_Gcj02(double lat, double lon) {
        double[] gcj = wgs84ToGcj02(lat, lon);
        return new LatLng(gcj[0], gcj[1]);
    }

    private static double[] wgs84ToGcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = offset(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    private static double[] gcj02ToWgs84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        // The first guess subtracts the offset evaluated at the GCJ point, which is close to the
        // offset at the unknown WGS point because the offset changes slowly across space.
        double[] d = offset(lat, lon);
        double wgsLat = lat - d[0];
        double wgsLon = lon - d[1];
        // Runs at most 10 rounds; each maps the current guess forward and moves it back by the
        // error, so if the rounds run out the result may still miss the 1e-9 tolerance.
        for (int i = 0; i < 10; i++) {
            double[] back = wgs84ToGcj02(wgsLat, wgsLon);
            double dLat = back[0] - lat;
            double dLon = back[1] - lon;
            wgsLat -= dLat;
            wgsLon -= dLon;
            // The correction is applied before this test, so the returned point already includes
            // the last adjustment.
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLon) < 1e-9) {
                break;
            }
        }
        return new double[]{wgsLat, wgsLon};
    }

    /** The GCJ-02 offset {dLat, dLon} in degrees at a WGS-84 point. */
    private static double[] offset(double lat, double lon) {
        // The series take their arguments relative to 105°E and 35°N.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        // Converts the series values from metres on the ellipsoid to degrees. magic is 1 -
        // e²·sin²(lat); latitude divides by the meridian radius A(1-e²)/magic^1.5, and longitude
        // divides by the parallel radius A·cos(lat)/sqrt(magic).
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    private static boolean outOfChina(double lat, double lon) {
        // Only this box is tested, so every point inside it, whatever the country, gets the
        // offset.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
