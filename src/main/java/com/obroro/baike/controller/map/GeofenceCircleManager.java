/*
 * Builds geofence circles the way CircleManager does, except that GeofenceModel.Data entries with
 * a range other than -1 use that range as the radius. Everything else gets the parent's default
 * circle. Only circle creation changes, so reuse and removal behave as in the parent.
 */
package com.obroro.baike.controller.map;

import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.obroro.baike.model.GeofenceModel;
import com.obroro.baike.model.quote.SignalPosition;

import java.util.Map;

/**
 * 电子围栏圆形区域 实现类
 */
public class GeofenceCircleManager extends CircleManager {

    public GeofenceCircleManager(AMap amap) {
        super(amap);
    }

    @Override
    protected CircleOptions getCircleOption(Map.Entry<LatLng, SignalPosition.Data> next) {
        SignalPosition.Data value = next.getValue();
        if(value instanceof GeofenceModel.Data){
            Log.i(GeofenceCircleManager.class.getSimpleName(), "getCircleOption: is GeofenceModel");
            GeofenceModel.Data dataParkingModel = (GeofenceModel.Data) value;
            // A range of -1 falls through to the parent's default options.
            if (dataParkingModel.getRange() != -1) {
                return new CircleOptions()
                        .center(next.getValue().getPosition())
                        .radius(dataParkingModel.getRange())
                        .fillColor(fillColor)
                        .strokeColor(color)
                        .strokeWidth(width);
            }
        }
        return super.getCircleOption(next);
    }
}
