/*
 * Keeps the markers drawn on an AMap in two collections, a list and a map keyed by marker title,
 * and brings them in line with a new list of MarkerOptions. A title that is not shown yet gets a
 * new marker. An existing marker whose title is missing from the new list is removed. A null or
 * empty list clears everything. The list and the map must stay the same size, because
 * addBikeOptiption does nothing when their sizes differ.
 */
package com.obroro.baike.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 填充 Marker 对象
 */

public class BikeManager {

    /**
     * 是否展示窗口
     */
    public final static boolean SHOW_WINDOW = false;
    /**
     * The map that addBikeOptiption draws new markers on.
     */
    private final AMap amap;

    public BikeManager(AMap amap) {
        this.amap = amap;
    }

    /**
     * 开辟一个内存空间用于存储 Marker 对象
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * 快速定位是否存在
     * */
    private HashMap<String, Marker> markerMap = new HashMap<>();

    /**
     * 获取存在的Marker数组
     */
    public ArrayList<Marker> getMarkers() {
        // The live list is returned, so a caller that changes it also changes what
        // addBikeOptiption compares against.
        return markers;
    }

    /**
     * 返回 HashMap 集合
     * */
    public HashMap<String,Marker> getMarkerMap(){
        return markerMap;
    }

    public void setMarkers(ArrayList<Marker> markers) {
        // This replaces the list without touching markerMap; if the two sizes then differ,
        // addBikeOptiption returns without acting.
        this.markers = markers;
    }

    /**
     * 清除自行车数据
     */
    public void clearBike() {
        if (markers != null && markers.size() >= 0) {
            for (int i = 0; i < markers.size(); i++) {
                // Takes the marker off the map view; both collections are emptied afterwards in
                // one step.
                markers.get(i).remove();
                markerMap.remove(markers.get(i));
            }
            markerMap.clear();
            markers.clear();
        }
    }


    /**
     * 添加自行车数据
     *
     */
    public void addBikeOptiption(ArrayList<MarkerOptions> markerOptions) {
        // No options means no bikes should show, so any drawn markers are cleared.
        if (markerOptions == null || markerOptions.size() == 0) {
            if (markers.size() > 0) {
                clearBike();
            }
            return;
        }
        // The list and the map must describe the same markers; if their sizes differ, the call
        // returns and nothing changes.
        if (markerMap.size() != markers.size()) {
            return;
        }
        //添加markerOptions 到 map中
        int position_size = markers.size();
        // Holds indexes, into markers as they were before this call, of markers whose titles also
        // appear in the new options; markers added below are appended past position_size, so they
        // are never candidates for removal.
        ArrayList<Integer> keep_number = new ArrayList<Integer>();
        for (int i = 0; i < markerOptions.size(); i++) {
            MarkerOptions markerOption = markerOptions.get(i);
            // Titles are the identity key: a new title draws a marker, and a known title keeps the
            // existing marker unchanged, without reapplying its options.
            if (!markerMap.containsKey(markerOption.getTitle())) {
                Marker bikeMarker = amap.addMarker(markerOption);
                markers.add(bikeMarker);
                markerMap.put(markerOption.getTitle(), bikeMarker);
            } else {
                keep_number.add(markers.indexOf(markerMap.get(markerOption.getTitle())));
            }
        }
        ArrayList<Marker> remove_markes = new ArrayList<Marker>();
        // Example: with 5 markers shown and new options matching 3 of their titles plus 2 new
        // ones, keep_number holds 3 entries (fewer than 5), so the 2 unmatched old indexes are
        // collected.
        if (keep_number.size() < position_size) {
            for (int j = 0; j < position_size; j++) {
                Marker marker = markers.get(j);
                if (!keep_number.contains(j)) {
                    markerMap.remove(marker);
                    remove_markes.add(marker);
                }
            }
        }
        // Removal happens in a second pass so that markers.get(j) in the scan above is not shifted
        // by deletions partway through the loop.
        if (remove_markes.size() > 0) {
            for (int j = 0; j < remove_markes.size(); j++) {
                Marker marker = remove_markes.get(j);
                marker.remove();
                markers.remove(marker);
                markerMap.remove(marker.getTitle());
            }
        }
    }

}
