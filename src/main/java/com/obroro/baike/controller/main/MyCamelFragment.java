/*
 * Shows a map around the user's location and, for a logged-in and verified user, requests their
 * adopt list. LocationTask delivers fixes to onLocationGet, which places an accuracy circle and a
 * location marker on the first fix and moves them on later ones. SensorEventHelper is handed that
 * marker. The refresh button spins while a delayed adopt-list request runs and stops when the
 * request answers. Lifecycle calls are forwarded to MapView, the inflated view is kept across
 * onCreateView calls, and back presses are intercepted so that two within two seconds close the
 * activity.
 */
package com.obroro.baike.controller.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseFragment;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.controller.map.OnLocationGetListener;
import com.obroro.baike.controller.map.SensorEventHelper;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AdoptListModel;
import com.obroro.baike.model.PositionEntity;
import com.obroro.baike.pref.UserPreferences;

/**
 * @description: 我的骆驼
 */

public class MyCamelFragment extends BaseFragment implements AMap.OnMarkerClickListener, AMap.OnMapLoadedListener, OnLocationGetListener, View.OnClickListener {
    /**
     * Inflated only once and then reused; initLocation and initMap run only alongside that first
     * inflation.
     */
    private View view;
    /**
     * Camera zoom level used when centring on the first location fix.
     */
    private static final int ZOOM = 12;
    private MapView mMapView;
    private AMap mAmap;
    /**
     * Set by the first location fix. It decides whether onLocationGet creates the circle and
     * marker or only moves them.
     */
    private boolean mFirst = false;
    private boolean isFirst = false;
    private LocationTask mLocationTask;
    private LatLng myPosition;
    private Marker mLocMarker;
    private SensorEventHelper mSensorHelper;
    private Circle mCircle;
    /**
     * ARGB values: a mostly opaque blue outline, and a fill with alpha 10 out of 255, which is
     * nearly transparent.
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private ImageView mIvRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.layout_mycamel, container, false);
            initLocation();
            initMap(savedInstanceState);
        }
        // A reused view may still be attached to the previous container. Detaching it lets the
        // caller attach it again, since a view with a parent cannot be added elsewhere.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) view.findViewById(R.id.map);
        // MapView needs onCreate with the saved state before getMap is called. The lifecycle
        // overrides below forward resume, pause, state saving and destroy to it.
        mMapView.onCreate(savedInstanceState);
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            // Only tilt gestures, rotate gestures and the zoom buttons are changed here, and all
            // three are turned off.
            mAmap.getUiSettings().setTiltGesturesEnabled(false);
            mAmap.getUiSettings().setZoomControlsEnabled(false);
            mAmap.getUiSettings().setRotateGesturesEnabled(false);
            mAmap.setOnMapLoadedListener(this);
            mAmap.setOnMarkerClickListener(this);
        }
        mSensorHelper = new SensorEventHelper(getActivity());
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        }
        initUI();
    }

    private void initUI() {
        mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
        mIvRefresh.setOnClickListener(this);
    }

    private void initLocation() {
        mLocationTask = new LocationTask(getActivity());
        mLocationTask.setOnLocationGetListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reclaims key focus for the back-key handler and restarts locating. The
        // sensor helper is created again if it is missing.
        mMapView.onResume();
        getFocus();
        mLocationTask.startLocate();
        if (mSensorHelper == null) {
            mSensorHelper = new SensorEventHelper(getActivity());
        }
        mSensorHelper.registerSensorListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // After MapView.onDestroy, the map is cleared and dropped. The sensor helper is
        // unregistered and loses its marker reference, and location updates are stopped before the
        // task is released.
        mAmap.clear();
        mAmap = null;
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        mLocationTask.stopLocate();
        mLocationTask.onDestroy();
        mLocationTask = null;
    }

    /**
     * Time of the last back press that showed the exit prompt. It starts at zero, so the first
     * press always prompts.
     */
    private long exitTime;

    private void getFocus() {
        // The root view must be focusable in touch mode and focused to receive key events. Only
        // the BACK key's ACTION_UP is consumed; other keys and the BACK down event return false.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Two presses within 2000 ms finish the activity. For example, presses at 0
                    // and 1500 ms exit, while a second press at 2500 ms only shows the prompt
                    // again and resets the time.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        MyCamelFragment.this.toast("再按一次退出骆驼单车");
                        MyCamelFragment.this.exitTime = System.currentTimeMillis();
                    } else {
                        MyCamelFragment.this.getActivity().finish();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMapLoaded() {
        // Login and verification are checked through the host, so this fragment must be hosted by
        // MainActivity or the cast fails.
        if (((MainActivity) getActivity()).checkLogin() && ((MainActivity) getActivity()).checkVerify()) {
            getAdoptList();
        }
    }

    @Override
    public void onLocationGet(PositionEntity positionEntity) {
        // On the first fix, mFirst is set, the circle and marker are created, the sensor helper
        // gets the marker, and the camera animates to the position at zoom 12 with no tilt or
        // bearing. Later fixes only move the circle and marker and update the circle's radius.
        myPosition = new LatLng(positionEntity.latitue, positionEntity.longitude);
        if (!mFirst) {
            mFirst = true;
            if (mCircle == null) {
                // addCircle builds the circle with twice the accuracy as its radius, but setRadius
                // below resets it to the accuracy itself. A 30 m accuracy gives 60 and then 30.
                addCircle(myPosition, positionEntity.accuracy);// 添加定位精度圆
                mCircle.setCenter(myPosition);
                mCircle.setRadius(positionEntity.accuracy);
            }
            addMarker(myPosition);// 添加定位图标
            mSensorHelper.setCurrentMarker(mLocMarker);
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, ZOOM, 0, 0)));
        } else {
            // Relies on mCircle having been created by the first fix.
            mCircle.setCenter(myPosition);
            mCircle.setRadius(positionEntity.accuracy);
            if (mLocMarker != null) {
                mLocMarker.setPosition(myPosition);
            }
        }
    }

    private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coordType) {
        CoordinateConverter converter = new CoordinateConverter(getActivity());
        // 待转换坐标类型
        converter.from(coordType);
        // sourceLatLng待转换坐标点
        converter.coord(sourceLatLng);
        // 执行转换操作
        return converter.convert();
    }

    @Override
    public void onRegecodeGet(PositionEntity positionEntity) {
    }

    /**
     * 添加GPS定位精度圈
     */
    private void addCircle(LatLng latlng, double radius) {
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(radius * 2);
        mCircle = mAmap.addCircle(options);
    }

    /**
     * 添加GPS定位小蓝点
     */
    private void addMarker(LatLng latlng) {
        // Returns early once a marker exists, so there is at most one location marker.
        if (mLocMarker != null) {
            return;
        }
        Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        options.title("mylocation");
        // Anchoring at the icon's centre puts the dot exactly on the position; the marker ignores
        // clicks and shows no info window.
        options.anchor(0.5f, 0.5f);
        options.position(latlng);
        mLocMarker = mAmap.addMarker(options);
        mLocMarker.setInfoWindowEnable(false);
        mLocMarker.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_refresh:
                // A failed login check returns before checkVerify is called; a refresh starts only
                // when both checks pass.
                if(!((MainActivity)getActivity()).checkLogin()){
                    return;
                }
                if(((MainActivity)getActivity()).checkVerify()){
                    startRefresh();
                }
                break;
        }
    }

    /**
     * Guards startRefresh so repeated taps during a refresh start no second animation or request.
     */
    private boolean isRefresh = false;
    private void startRefresh(){
        if(!((MainActivity)getActivity()).checkLogin()){
            return;
        }
        if(isRefresh){
            return;
        }
        isRefresh = true;
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.progressbar_rotate);
        mIvRefresh.startAnimation(operatingAnim);
        // The request is sent 1.5 s after the spin starts. getAdoptList's callback calls
        // stopRefresh whatever the response, which also clears isRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdoptList();
            }
        },1500);
    }

    private void stopRefresh(){
        isRefresh = false;
        mIvRefresh.clearAnimation();
    }

    private void getAdoptList(){
        // Returns if the fragment is detached; otherwise it reads the user id from preferences on
        // each call. The response body is not used here, and the callback only stops the spin.
        if (getActivity() == null) {
            return;
        }
        String userId = new UserPreferences(getActivity().getApplicationContext()).userId().get();
        apiHelper.getAdoptList(userId, getHttpUIDelegate(), "", new ApiCallback<AdoptListModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, AdoptListModel adoptListModel) {
                stopRefresh();
            }
        });
    }
}
