/*
 * Keeps the circles drawn on an AMap in a map keyed by center LatLng and brings them in line with
 * lists of SignalPosition.Data. addBikeOptiption keeps circles whose position is still listed,
 * reuses leftover circles for new positions, and draws or removes the rest. clearStop removes
 * circles whose position is not in a given list, and clearBike removes every circle or all but
 * one. While addBikeOptiption or clearStop runs, the isModify flag is set, and clearBike,
 * addBikeOptiption, addBikeMarker and clearStop return at once. Colors and stroke width are read
 * from app resources in the constructor, and getCircleOption is the hook subclasses override to
 * build new circles differently.
 */
package com.obroro.baike.controller.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.obroro.baike.App;
import com.obroro.baike.R;
import com.obroro.baike.controller.interfaces.IBikeManager;
import com.obroro.baike.model.quote.SignalPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 填充 Signal 对象
 * <p>
 * 提供 信号
 * 停车 等
 */

public class CircleManager implements IBikeManager<LatLng, Circle, SignalPosition.Data, AMap> {


    /**
     * 是否展示窗口
     */
    public final static boolean SHOW_WINDOW = false;

    private Bitmap signalBitmap;
    /**
     * 删除 markerData
     */
    private List<LatLng> removeKey = new ArrayList<>();

    /** 是否在修改 与外界其它API 进行同步修改*/
    private boolean isModify = false;
    /**
     * 掩护BitMap
     */
    private Bitmap bikeMarkerBitmap = null;

    /**
     * 掩护BitMap
     */
    private Bitmap giftMarkerBitmap = null;

    /** 地图 */
    private AMap map;

    /**
     * 快速定位是否存在
     */
    private HashMap<LatLng, Circle> markerMap;

    /**
     * Stroke width in pixels, taken from a dimension resource; it is protected so subclasses can
     * build circles in the same style.
     */
    protected float width;

    /**
     * Stroke color for the circles this manager builds.
     */
    int color;
    /**
     * Fill color for the circles this manager builds.
     */
    int fillColor;

    /**
     * @param map AMap 类型
     */
    public CircleManager(AMap map) {
        this.map = map;
        this.markerMap = new HashMap<>();

        // Style values are read once through the App singleton, so App.self() must be ready before
        // a manager is constructed.
        this.color = App.self().getResources().getColor(R.color.geofence_color);
        this.fillColor = App.self().getResources().getColor(R.color.geofence_fill_color);
        this.width = App.self().getResources().getDimensionPixelSize(R.dimen.geofence_width);
    }

    /**
     * 获取已经存在的 Marker map
     */
    @Override
    public HashMap<LatLng, Circle> getMarkerMap() {
        // The live map is returned, so changes made by a caller are seen by every later sync.
        return markerMap;
    }

    /**
     * 清除全部 Circle 数据
     */
    @Override
    public void clearBike() {
        // A null key is passed, so no specific circle is asked to be kept.
        this.clearBike(true);
    }

    /**
     * 清除全部 Circle 数据
     */
    public void clearBike(boolean isClear) {
        this.clearBike(isClear, null);
    }

    /**
     * 清除 Circle 数据, 保留 key 对应的 Circle
     */
    public Circle clearBike(LatLng key) {
        // Keeps only the circle centred at key, if there is one, and returns it.
        return clearBike(true, key);
    }


    /**
     * 清除 Circle 数据, 保留 key 对应的 Circle
     *
     * @param isClear 是否清除
     * @param key     当前的key
     * @return 被保留的 Circle, 没有则为 null
     */
    public Circle clearBike(boolean isClear, LatLng key) {
        // 只是不执行了，map 集合在 addBikeOptions() clearStop() 中已经修改
        if(isModify) {
            // While clearStop or addBikeOptiption holds isModify, the request is dropped, null is
            // returned, and nothing retries it.
            Log.i("mTag", "clearBike: is modify ");
            return null;
        }
        Circle found = null;
        if (markerMap.size() > 0) {
            //遍历map的key
            if (markerMap.containsKey(key)) {
                found = markerMap.get(key);
                for (Map.Entry<LatLng, Circle> entry : markerMap.entrySet()) {
                    boolean removeLine = !entry.getKey().equals(key);
                    if (removeLine) {
                        entry.getValue().remove();
                    }
                }
                markerMap.clear();
                markerMap.put(key, found);
            } else {
                // Key absent: every circle is removed from the view and the map is emptied, and
                // found stays null.
                for (Map.Entry<LatLng, Circle> entry : markerMap.entrySet()) {
                    if (!isClear) {
                        entry.getValue().remove();
                    }else{
                        entry.getValue().remove();
                    }
                }
                markerMap.clear();
            }
        }
        return found;
    }

    /**
     * 清除现在正在使用 但是已经停留的
     */
    public void clearStop(List<SignalPosition.Data> positionList) {
        // Returns at once while isModify is set. Otherwise it holds the flag until it is done,
        // which makes clearBike, addBikeOptiption and addBikeMarker return early meanwhile.
        if(isModify) return;
        isModify = true;
        Iterator iterator;
        // The loop only collects keys, and the map is changed after it ends, so entries are never
        // removed while the entry set is being iterated.
        Set<Map.Entry<LatLng, Circle>> entries = markerMap.entrySet();
        iterator = entries.iterator();
        Map.Entry entry;
        removeKey.clear();
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            LatLng key = (LatLng) entry.getKey();
            // A circle survives only if some entry in positionList has an equal position; a null
            // positionList removes every circle.
            boolean is_remove = true;

            if (positionList != null) {
                for (SignalPosition.Data position : positionList) {
                    if (key == null) {
                        continue;
                    }
                    if (key.equals(position.getPosition())) {
                        is_remove = false;
                    }
                }
            }
            if (is_remove) {
                //移除不在列表中的 Circle 对象
                Circle value = (Circle) entry.getValue();
                value.remove();
                // A null key is not recorded, so its entry stays in markerMap even though its
                // circle has left the view.
                if (key != null) {
                    removeKey.add(key);
                    Log.i("BikeManager", "clearStop: "+key.latitude+" , "+key.longitude);
                }
            }
        }
        // Deferred removal from markerMap, done once iteration has finished.
        for(LatLng key : removeKey){
            Log.i("mTag", "clearStop: remove key "+key.latitude+" , "+key.longitude);
            markerMap.remove(key);
        }
        // removeKey is a field reused across calls, so it is emptied both before and after use.
        removeKey.clear();
        isModify = false;
    }

    /**
     * Lets a caller check whether an update is running before calling a method that would
     * otherwise silently do nothing.
     */
    public  boolean isModify(){
        return isModify;
    }

    /**
     * 对 Marker 对象进行一系列操作
     *
     * @param dataSet 数据集
     */
    @Override
    public void addBikeOptiption(List<SignalPosition.Data> dataSet, AMap map) {
        // Skipped while another update holds isModify, and also for null or empty data or a null
        // map, so an empty list never clears circles here.
        if(isModify) return;
        if (dataSet == null || dataSet.size() < 1 || map == null) {
            return;
        }
        isModify = true;
        // Splits the data: positions already in markerMap go to modify_markers, where the first
        // occurrence wins, and new positions go to add_datas, where put lets the last occurrence
        // win.
        HashMap<LatLng, SignalPosition.Data> add_datas = new HashMap<>();
        HashMap<LatLng, SignalPosition.Data> modify_markers = new HashMap<>();
        // 为快速比较 两个 map 开辟空间
        for (int i = 0; i < dataSet.size(); i++) {
            LatLng key = dataSet.get(i).getPosition();
            //如果单车 不存在 markerMap ，添加到 Map 集合中
            if (markerMap.containsKey(key)) {
                if (!modify_markers.containsKey(key)) {
                    modify_markers.put(key, dataSet.get(i));
                }
            } else {
                add_datas.put(key, dataSet.get(i));
            }
        }

        /*
         * 存放未被复用的 Circle，之后用于绑定新数据或被移除
         */
        Stack<Circle> remove_stack = new Stack<>();
        //遍历 markerMap 的键值对Set 集合
        for (Map.Entry<LatLng, Circle> next : markerMap.entrySet()) {
            //获取 map 键值对的值
            Circle value = next.getValue();

            // A circle whose current center matches incoming data is kept and re-centred on that
            // data's position, and is not offered for reuse.
            if (modify_markers.containsKey(value.getCenter())) {
                SignalPosition.Data signalPosition = modify_markers.get(value.getCenter());
                if(signalPosition.getPosition() != null)
                // 修改组件位置
                value.setCenter(signalPosition.getPosition());
                continue;
            }
            // 数据源集合中是否包含已存在的数据源
            if (add_datas.containsKey(next.getKey())) {
                // A circle whose map key is among the new positions is kept, and that position is
                // dropped from add_datas so it is not drawn a second time.
                SignalPosition.Data signalPosition = add_datas.get(next.getKey());
                if(signalPosition.getPosition() != null)
                // 修改组件位置
                value.setCenter(signalPosition.getPosition());
                // 添加的数据源已经存在map
                add_datas.remove(next.getKey());
                continue;
            }
            // Circles matched by neither check become spares, to be rebound to new data or
            // removed.
            remove_stack.push(value);
        }

        // 进行 数据源添加， 又没有空闲对象，新建
        if (!add_datas.isEmpty()) {
            //遍历 需要添加的 Map 集合
            for (Map.Entry<LatLng, SignalPosition.Data> next : add_datas.entrySet()) {
                // 判断 空闲对象集合是否为空
                if (!remove_stack.isEmpty()) {
                    // 获取改变数据的 Circle, 改变不需要删除，减少不必要的开销
                    Circle value = remove_stack.pop();

                    //移除 markerMap 中的对象，添加到 新的 Map 对象中
                    markerMap.remove(value.getCenter());

                    // Reusing a spare: its old entry was dropped above, it is moved to the new
                    // position, and it is stored under the new key, which avoids creating another
                    // circle.
                    value.setCenter(next.getKey());
                    if(next.getValue().getPosition() != null)
                    value.setCenter(next.getValue().getPosition());

                    // 替换对象属性，绑定新的数据
                    markerMap.put(next.getKey(), value);
                } else {
                    // 进行添加函数
                    Circle circle = map.addCircle(getCircleOption(next));
                    // Keyed by the drawn circle's center, which getCircleOption takes from the
                    // data's position.
                    markerMap.put(circle.getCenter(), circle);
                }
            }
        }
        // 进行移除操作
        while (!remove_stack.isEmpty()) {
            //不额外添加新的 Circle 则移除
            Circle value = remove_stack.pop();
            // Spares left after every new position is placed are deleted from the view and the
            // map; example: 3 spares and 2 new positions reuse 2 circles and delete 1, while 1
            // spare and 2 new positions reuse 1 and draw 1.
            value.remove();
            markerMap.remove(value.getCenter());
        }
        isModify = false;
    }

    /**
     * Default style for new circles: a 10-metre radius centred on the data's position, using the
     * colors and width read in the constructor.
     */
    protected CircleOptions getCircleOption(Map.Entry<LatLng, SignalPosition.Data> next) {
        return new CircleOptions()
                .center(next.getValue().getPosition())
                .radius(10)
                .fillColor(fillColor)
                .strokeColor(color)
                .strokeWidth(width);
    }

    /**
     * 为外界提供的接口 <br/>
     * 添加 Circle 到 markerMap中
     */
    public void addBikeMarker(Circle marker) {
        // Ignored silently while an update holds isModify.
        if(isModify) {
            return;
        }
        // A second circle at a center that is already tracked throws instead of replacing the
        // tracked one.
        if (markerMap.containsKey(marker.getCenter())){
            throw  new RuntimeException("double add ");
        }
        markerMap.put(marker.getCenter(), marker);
    }

}
