// Stand-in for the AMap map SDK's CoordinateConverter: converts GPS (WGS-84) points to the map's
// GCJ-02 with the public offset formula, the one the app's GCJ2WGS computes; points outside China
// are left as they are.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.obroro.baike.util.GCJ2WGS;

public final class CoordinateConverter {
    public enum CoordType { GPS }

    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    /** GPS is the only source type. */
    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng source) {
        this.source = source;
        return this;
    }

    public LatLng convert() {
        return GCJ2WGS.gps84_To_Gcj02(source.latitude, source.longitude);
    }
}
