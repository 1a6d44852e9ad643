// Stand-in for the AMap location SDK's AMapLocation: a device fix with error code 0. There is no
// address lookup here, so the address fields are empty.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
    public AMapLocation(Location fix) {
        super(fix);
    }

    public int getErrorCode() {
        return 0;
    }

    /** 1 for a satellite fix, 5 for a network (Wi-Fi) one. */
    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 5;
    }

    public String getCity() {
        return "";
    }

    public String getCityCode() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    public String getStreet() {
        return "";
    }

    public String getAoiName() {
        return "";
    }
}
