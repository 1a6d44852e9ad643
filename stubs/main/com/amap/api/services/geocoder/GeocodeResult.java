// Stand-in for the AMap search SDK's GeocodeResult: never produced here (only reverse geocoding
// is asked for); it exists for OnGeocodeSearchListener.
package com.amap.api.services.geocoder;

public final class GeocodeResult {
    private GeocodeResult() {
    }
}
