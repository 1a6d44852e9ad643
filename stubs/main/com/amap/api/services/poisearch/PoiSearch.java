// Stand-in for the AMap search SDK's PoiSearch: AMap's servers can't be had, so it searches a
// static POI list that a run fills (addPoi / clearPois; empty by default) by keyword, type and
// circular bound, and answers on the main looper with code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public final class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static final class Query {
        private final String keyword;
        private final String type;
        private int pageSize = 20;
        private int pageNum;

        /** city is not used: the list holds no cities. */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages 0 and 1 are both the first page. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static final class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }
    }

    private static final List<PoiItem> POIS = new ArrayList<PoiItem>();

    /** For runs: adds a place to the list searches look in. */
    public static synchronized void addPoi(PoiItem item) {
        POIS.add(item);
    }

    /** For runs: empties the list. */
    public static synchronized void clearPois() {
        POIS.clear();
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        // The list is filtered here, on the calling thread, when the call is made. A POI added
        // before the callback runs is left out. AMap searches in the background.
        final PoiResult result = new PoiResult(search());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(result, 1000);
            }
        });
    }

    private ArrayList<PoiItem> search() {
        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        synchronized (PoiSearch.class) {
            for (PoiItem poi : POIS) {
                if (matchesKeyword(poi) && matchesType(poi) && inBound(poi)) found.add(poi);
            }
        }
        int from = Math.max(query.pageNum - 1, 0) * query.pageSize;
        return new ArrayList<PoiItem>(found.subList(Math.min(from, found.size()),
                Math.min(from + query.pageSize, found.size())));
    }

    private boolean matchesKeyword(PoiItem poi) {
        String k = query.keyword;
        // Keywords match as a plain substring of the title or snippet. AMap's servers do their own
        // text matching.
        return k == null || k.isEmpty() || contains(poi.getTitle(), k) || contains(poi.getSnippet(), k);
    }

    /** The query type is a "|"-separated list of type names; an empty one matches every POI. */
    private boolean matchesType(PoiItem poi) {
        boolean anyName = false;
        for (String name : (query.type == null ? "" : query.type).split("\\|")) {
            if (name.trim().isEmpty()) continue;
            anyName = true;
            if (contains(poi.getTypeDes(), name.trim())) return true;
        }
        return !anyName;
    }

    private boolean inBound(PoiItem poi) {
        if (bound == null) return true;
        LatLonPoint p = poi.getLatLonPoint();
        float d = AMapUtils.calculateLineDistance(new LatLng(p.getLatitude(), p.getLongitude()),
                new LatLng(bound.center.getLatitude(), bound.center.getLongitude()));
        return d <= bound.radiusInMeters;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.contains(part);
    }
}
