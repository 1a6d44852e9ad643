// Stand-in for the AMap trace SDK's LBSTraceClient: no track-correction server here, so a query
// hands back the points it was given (with their length in metres) on the main looper.
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class LBSTraceClient {
    public LBSTraceClient(Context context) {
    }

    public void queryProcessedTrace(final int lineID, List<TraceLocation> locations, int coordinateType,
                                    final TraceListener listener) {
        // coordinateType is ignored, so points come back as given. AMap converts them from that
        // coordinate type.
        final List<LatLng> points = new ArrayList<LatLng>();
        for (TraceLocation l : locations) points.add(new LatLng(l.getLatitude(), l.getLongitude()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (points.isEmpty()) {
                    listener.onRequestFailed(lineID, "no trace points");
                    return;
                }
                float distance = 0;
                for (int i = 1; i < points.size(); i++) {
                    distance += AMapUtils.calculateLineDistance(points.get(i - 1), points.get(i));
                }
                listener.onTraceProcessing(lineID, 0, points);
                listener.onFinished(lineID, points, Math.round(distance), 0);
            }
        });
    }
}
