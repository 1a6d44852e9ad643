// Stand-in for the AMap map SDK's LatLng: an immutable GCJ-02 point, usable as a map key. As the
// SDK's, it keeps each coordinate rounded to 6 decimals (the app matches markers on that).
package com.amap.api.maps.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike the SDK's LatLng, which clamps latitude to ±90 and wraps longitude into [-180,
        // 180), out-of-range values are kept as given.
        this.latitude = round(latitude);
        this.longitude = round(longitude);
    }

    private static double round(double degrees) {
        return Double.parseDouble(new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US)).format(degrees));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
