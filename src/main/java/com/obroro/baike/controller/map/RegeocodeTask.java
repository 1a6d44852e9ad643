/*
 * Runs AMap reverse-geocode searches and hands each successful answer to one listener as a
 * PositionEntity. search() starts the request; onRegeocodeSearched receives it on the library's
 * callback. The coordinates are read back from the query, not the answer, so a listener can match
 * replies to requests even when several are in flight.
 */
package com.obroro.baike.controller.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obroro.baike.model.PositionEntity;

/**
 * Reverse geocoding: turns a map point into an address and hands it to the listener's
 * onRegecodeGet. The entity carries the searched coordinates unchanged, so a listener can match
 * an answer to the point it asked about. Failed searches report nothing.
 */
public class RegeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {

    /** Search radius in metres around the point. */
    private static final float SEARCH_RADIUS = 200;

    private final GeocodeSearch mGeocodeSearch;
    /**
     * Read when each answer arrives, so a listener set after search() still receives that answer.
     */
    private OnLocationGetListener mOnLocationGetListener;

    public RegeocodeTask(Context context) {
        mGeocodeSearch = new GeocodeSearch(context);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener onGetLocationListener) {
        mOnLocationGetListener = onGetLocationListener;
    }

    /**
     * Starts an asynchronous search for a GCJ-02 point.
     */
    public void search(double latitude, double longitude) {
        // GeocodeSearch.AMAP tells the service that the point is already in AMap coordinates, so
        // it is not converted.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude),
                SEARCH_RADIUS, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
        // 1000 is AMap's success code; any other code, a null result or a missing address drops
        // the answer with no callback.
        if (resultCode != 1000 || regeocodeResult == null
                || regeocodeResult.getRegeocodeAddress() == null) {
            return;
        }
        if (mOnLocationGetListener == null) {
            return;
        }
        LatLonPoint point = regeocodeResult.getRegeocodeQuery().getPoint();
        PositionEntity entity = new PositionEntity();
        entity.latitue = point.getLatitude();
        entity.longitude = point.getLongitude();
        // Only the formatted address is passed on; the entity's other fields keep their defaults.
        entity.address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
        mOnLocationGetListener.onRegecodeGet(entity);
    }
}
