/*
 * Keeps AMap markers for signal positions in step with lists of SignalPosition.Data, keyed by
 * LatLng. markerMap is the shared state, and each marker stores its key as its object so it can be
 * looked up from either side. clearStop and addBikeOptiption raise isModify while they walk the
 * map. Every mutating method returns early while isModify is raised, so a call arriving mid-update
 * is dropped, not queued. addBikeOptiption moves, reuses or creates markers to match a new list,
 * while the clear methods remove markers that are not kept.
 */
package com.obroro.baike.controller.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.baike.App;
import com.obroro.baike.R;
import com.obroro.baike.controller.interfaces.IBikeManager;
import com.obroro.baike.model.quote.SignalPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class SignalManager implements IBikeManager<LatLng, Marker, SignalPosition.Data, AMap> {
    private AMap map;
    private Bitmap signalBitmap;
    public static final boolean SHOW_WINDOW = false;
    /**
     * Holds the keys clearStop removes after its loop, because removing from markerMap while
     * iterating its entry set would throw ConcurrentModificationException.
     */
    private List<LatLng> removeKey = new ArrayList<>();

    private HashMap<LatLng, Marker> markerMap;
    private boolean isModify = false;
    private Bitmap bikeMarkerBitmap = null;
    private Bitmap giftMarkerBitmap = null;

    public SignalManager(AMap map) {
        this.map = map;
        markerMap = new HashMap<>();
    }

    @Override
    public HashMap<LatLng, Marker> getMarkerMap() {
        return markerMap;
    }

    @Override
    public void clearBike() {
        clearBike(true, null);
    }

    public void clearBike(boolean removeAll) {
        clearBike(removeAll,null);
    }
    public Marker clearBike(LatLng exclude){
        return clearBike(true,exclude);
    }
    /**
     * @param exclude 需要保留的marker的位置，存在时返回该marker
     */
    public Marker clearBike(boolean removeAll, LatLng exclude) {
        // Returns null without touching markers while an update runs, even if exclude is present.
        if (isModify) {
            Log.i("mTag", "clearBike: is modify ");
            return null;
        }
        Marker result = null;
        if (markerMap.size() > 0) {
            // When exclude is in the map, every other marker is removed from the map view and only
            // exclude's entry is put back. For example, three markers including exclude leave one,
            // and that one is returned.
            if (markerMap.containsKey(exclude)) {
                result = markerMap.get(exclude);
                for (Map.Entry<LatLng, Marker> entry : markerMap.entrySet()) {
                    if (entry.getKey().equals(exclude))
                        continue;
                    else
                        entry.getValue().remove();
                }
                markerMap.clear();
                markerMap.put(exclude, result);
            } else {
                for (Map.Entry<LatLng, Marker> entry : markerMap.entrySet()) {
                    if (!removeAll) {
                        entry.getValue().remove();
                    } else {
                        entry.getValue().remove();
                    }
                }
                // Otherwise every marker is removed, and the result stays null.
                markerMap.clear();
            }
        }
        return result;
    }

    /**
     * Removes each marker whose key matches no position in data. A null data list removes every
     * marker. A marker with a null key is taken off the view but stays in markerMap, since only
     * non-null keys are collected.
     */
    public void clearStop(List<SignalPosition.Data> data) {
        if (isModify){
            return;
        }
        isModify = true;
        Set<Map.Entry<LatLng, Marker>> set = markerMap.entrySet();
        boolean canRemove;
        Marker marker;
        LatLng key;
        removeKey.clear();
        for (Map.Entry<LatLng, Marker> ent : set) {
            canRemove = true;
            key = ent.getKey();
            if (data != null) {
                for (SignalPosition.Data d : data) {
                    if (key == null) break;
                    // Keys are compared with equals, not by identity.
                    if (key.equals(d.getPosition())) {
                        canRemove = false;
                    }
                }
            }
            if (canRemove) {
                marker = ent.getValue();
                marker.remove();
                if (key != null){
                    removeKey.add(key);
                    Log.i("BikeManager", "clearStop: " + key.latitude + " , " + key.longitude);
                }
            }
        }
        for (LatLng l : removeKey) {
            Log.i("mTag", "clearStop: remove key " + l.latitude + " , " + l.longitude);
            markerMap.remove(l);
        }
        removeKey.clear();
        isModify = false;
    }

    public boolean isModify() {
        return isModify;
    }
    @Override
    public void addBikeOptiption(List<SignalPosition.Data> newDatas,AMap map ) {
        if (isModify) return;
        // A null or empty list, or a null map, leaves the current markers untouched.
        if (newDatas == null || newDatas.size() < 1||map == null){
            return;
        }
        isModify = true;
        HashMap<LatLng, SignalPosition.Data> newDatas2Add = new HashMap<>();
        HashMap<LatLng, SignalPosition.Data> needUpdate = new HashMap<>();
        LatLng latLng;
        // Sorts the new positions. Keys already in markerMap go to needUpdate, where the first
        // occurrence wins. The rest go to newDatas2Add, where a later duplicate overwrites an
        // earlier one.
        for (int i=0;i<newDatas.size();i++){
            latLng = newDatas.get(i).getPosition();
            if (markerMap.containsKey(latLng)){
                if (!needUpdate.containsKey(latLng)) {
                    needUpdate.put(latLng, newDatas.get(i));
                }
            }else {
                newDatas2Add.put(latLng,newDatas.get(i));
            }
        }

        Marker remarker;
        Stack<Marker> needReuseMarker = new Stack<>();
        for (Map.Entry<LatLng, Marker> entry : markerMap.entrySet()){
            remarker = entry.getValue();
            // Looks up by the marker's stored object, which this class sets to its markerMap key.
            if (needUpdate.containsKey(remarker.getObject())){
                SignalPosition.Data data = needUpdate.get(remarker.getObject());
                if (data.getPosition()!=null){
                    remarker.setPosition(data.getPosition());
                }
            }else {
                if (newDatas2Add.containsKey(entry.getKey())){
                    SignalPosition.Data data = newDatas2Add.get(entry.getKey());
                    if (data.getPosition()!=null){
                        remarker.setPosition(data.getPosition());
                    }
                    newDatas2Add.remove(entry.getKey());
                }else {
                    // A marker whose key is absent from the new list is stacked for reuse instead
                    // of being removed at once.
                    needReuseMarker.push(remarker);
                }
            }
        }

        // Each new position takes a stacked marker while any are left, rekeying both markerMap and
        // the marker's object. A fresh marker is created only once the stack is empty. For
        // example, 3 stale markers and 5 new positions give 3 reused and 2 created.
        if (!newDatas2Add.isEmpty()){
            for (Map.Entry<LatLng, SignalPosition.Data> entry: newDatas2Add.entrySet()){
                if (!needReuseMarker.isEmpty()){
                    remarker = needReuseMarker.pop();
                    markerMap.remove(remarker.getObject());
                    remarker.setObject(entry.getKey());
                    if (entry.getValue().getPosition()!=null)
                        remarker.setPosition(entry.getValue().getPosition());
                    markerMap.put(entry.getKey(),remarker);
                }else {
                    // The stop icon is decoded once and cached in signalBitmap for every later
                    // marker.
                    while (signalBitmap == null){
                        signalBitmap = BitmapFactory.decodeResource(App.self().getResources(),R.mipmap.stop_p);
                    }
                    // anchor(0.5f, 1f) places the icon's bottom centre on the position.
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(entry.getValue().getPosition())
                            .draggable(false)
                            .anchor(0.5f, 1f)
                            .icon(BitmapDescriptorFactory.fromBitmap(signalBitmap))
                    );
                    marker.hideInfoWindow();
                    marker.setObject(entry.getKey());
                    markerMap.put((LatLng)marker.getObject(),marker);
                }
            }
        }
        // Stale markers that were not reused are removed from the view and from markerMap. For
        // example, 5 stale markers and 2 new positions leave 3 removed.
        while (!needReuseMarker.isEmpty()){
            remarker = needReuseMarker.pop();
            remarker.remove();
            markerMap.remove(remarker.getObject());
        }
        isModify = false;
    }
    /**
     * Registers a marker built elsewhere under its object, which must be a LatLng key. A duplicate
     * key throws, and during an update the call is dropped.
     */
    public void addBikeMarker(Marker e) {
        if (isModify) return;
        if (markerMap.containsKey(e.getObject())) {
            throw new RuntimeException("double add ");
        }
        markerMap.put((LatLng) e.getObject(), e);
    }
}
