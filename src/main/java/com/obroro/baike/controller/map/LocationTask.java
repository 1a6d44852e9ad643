/*
 * Wraps an AMap location client that can take a single high-accuracy fix or repeat fixes every 15
 * seconds, with the location cache off in both modes. Results arrive in onLocationChanged, which
 * turns a successful fix into a PositionEntity and hands it to the listener set through
 * setOnLocationGetListener. That listener must be set before a successful fix arrives. onDestroy
 * stops and releases the client and drops the listener. heightPrecisionLocation runs a separate
 * client with a caller-supplied listener, and this class's own OnLocationGetListener methods are
 * empty.
 */
package com.obroro.baike.controller.map;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.baike.model.PositionEntity;

public class LocationTask implements AMapLocationListener,OnLocationGetListener{

    /**
     * Receives the converted fixes; onDestroy clears it.
     */
    private OnLocationGetListener mOnLocationGetListener;
    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;
    /**
     * Kept for heightPrecisionLocation, which builds a second client from it.
     */
    private Context mContext;
    public LocationTask(Context context){
        //初始化定位
        mLocationClient = new AMapLocationClient(context);
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        mContext = context;
    }


    public  void setOnLocationGetListener(OnLocationGetListener listener){
        mOnLocationGetListener = listener;
    }
    //设置单次定位参数并启动定位
    public void startSingleLocate() {
        //声明定位参数
        AMapLocationClientOption mLocationOption;
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        // 设置是否使用缓存
        mLocationOption.setLocationCacheEnable(false);
        // The shared client's options are replaced, so startSingleLocate and startLocate override
        // each other's settings.
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();
    }

    public void startLocate() {
        //声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = null;
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        //设置是否使用缓存
        mLocationOption.setLocationCacheEnable(false);
        // The interval is in milliseconds: one fix every 15 seconds until stopLocate or onDestroy.
        mLocationOption.setInterval(15000);
        // 启动定位
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }


    public void stopLocate(){mLocationClient.stopLocation();}

    /**
     * Stops updates, releases the client, and drops the listener so no further results reach it.
     */
    public void onDestroy(){
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();//销毁定位客户端。
        mOnLocationGetListener=null;
        Log.i("Tag","mLocationClient 已经销毁");
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null != location) {
            int errorCode = location.getErrorCode();
            // Only error code 0 produces a callback; a failed fix is dropped without notice.
            if (errorCode == 0) {
                PositionEntity info = new PositionEntity();
                // Copies into PositionEntity's latitue field as named.
                info.latitue = location.getLatitude();
                info.longitude = location.getLongitude();
                info.accuracy = location.getAccuracy();
                info.city = location.getCity();

                info.locationType = location.getLocationType();
                // The address is built only when a district is present, as district, street and
                // AOI name joined together; otherwise address keeps PositionEntity's default.
                if(!TextUtils.isEmpty(location.getDistrict())){
                    info.address = location.getDistrict()+location.getStreet()+ location.getAoiName();
                }
                mOnLocationGetListener.onLocationGet(info);
            }
        }
    }

    /**
     * Empty, because results go to mOnLocationGetListener instead.
     */
    @Override
    public void onLocationGet(PositionEntity info) {
    }


    @Override
    public void onRegecodeGet(PositionEntity entity) {

    }

    /**
     * Creates a fresh client on each call instead of using the field client, so stopLocate and
     * onDestroy do not reach it, and fixes go straight to locationListener with no PositionEntity
     * conversion.
     */
    public void heightPrecisionLocation(AMapLocationListener locationListener) {
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);
        //设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(false);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(false);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //获取最近3s内精度最高的一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        //给定位客户端对象设置定位参数
        AMapLocationClient mLocationClient = new AMapLocationClient(mContext);
        mLocationClient.setLocationOption(mLocationOption);
        //设置定位回调监听
        mLocationClient.setLocationListener(locationListener);
        mLocationClient.startLocation();
    }

}
