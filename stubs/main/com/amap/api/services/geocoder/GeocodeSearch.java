// Stand-in for the AMap search SDK's GeocodeSearch: AMap's servers can't be had, so reverse
// geocoding answers from the point given (its coordinates as the address, no place names), on
// the main looper with code 1000.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public final class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        String text = String.format(Locale.US, "%.6f,%.6f", p.getLatitude(), p.getLongitude());
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(text));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 1000 is the AMap search SDK's success code; no other code is ever sent here.
                if (listener != null) listener.onRegeocodeSearched(result, 1000);
            }
        });
    }
}
