// Stand-in for the AMap location SDK's AMapLocation: a device fix with error code 0. There is no
// address lookup here: the address fields are those the run put in the fix's extras (keys "city",
// "cityCode", "district", "street", "aoiName"), else empty.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class AMapLocation extends Location {
    public AMapLocation(Location fix) {
        super(fix);
    }

    public int getErrorCode() {
        // Always 0 here, so no failure is ever reported; the SDK's AMapLocation gives a nonzero
        // code when locating fails.
        return 0;
    }

    /** 1 for a satellite fix, 5 for a network (Wi-Fi) one. */
    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 5;
    }

    public String getCity() {
        return place("city");
    }

    public String getCityCode() {
        return place("cityCode");
    }

    public String getDistrict() {
        return place("district");
    }

    public String getStreet() {
        return place("street");
    }

    public String getAoiName() {
        return place("aoiName");
    }

    private String place(String key) {
        Bundle extras = getExtras();
        String value = extras == null ? null : extras.getString(key);
        return value == null ? "" : value;
    }
}
