/*
 * Shows one finished ride, passed in as the Serializable "detail" extra: its text fields, the
 * avatar from the cached "user_info", and a map of the route. With two or more points the track
 * goes through the map SDK's trace correction and is drawn as a line with start and end markers. A
 * single point gets a plain marker, and a ride with no distance or no points shows the device's
 * current position instead. An invitation code loads in the background for the share link built by
 * getWeb, and MapView lifecycle calls are forwarded from the activity's own.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.controller.map.OnLocationGetListener;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.MyInvitationModel;
import com.obroro.baike.model.PositionEntity;
import com.obroro.baike.model.RouteDetailModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.share.ShareHelper;
import com.obroro.baike.share.ShareListener;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RouteDetailActivity extends BaseBackActivity {

    /**
     * Taken from mapView once in initUI; every marker and line goes onto it.
     */
    private AMap mAMap;
    private TextView mTvPhone;
    private TextView mTvBikeNo;
    /**
     * Holds whichever marker was added last by any of the add methods.
     */
    private Marker startMarker;
    private TextView mTvTime;
    private TextView mTvCost;
    private TextView mTvSave;
    private CircleImageView mIvPhoto;
    /**
     * This screen's own cache handle, used only to read the "user_info" profile.
     */
    private ACache mACache;
    private TextView mTvDistance;
    private TextView mTvShare;
    /**
     * Ride distance text; null, "" or "0" means there is no route to draw.
     */
    private String distance = null;
    private MapView mapView;
    private static final String TAG = "RouteDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI looks up its views.
        setContentView(R.layout.activity_routedetail);
        mACache = ACache.get(this);
        initUI(savedInstanceState);
    }

    void initUI(Bundle savedInstanceState) {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs the saved state here before getMap is used; the other lifecycle methods
        // forward to it as well.
        mapView.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The "detail" extra must be present; every field below is read from it.
        RouteDetailModel.Data data = (RouteDetailModel.Data) intent.getSerializableExtra("detail");
        String phone = data.getR1_Phone();
        String bicycleCode = data.getR2_biekNo();
        String useTime = data.getR3_RideTime();
        String fee = data.getR4_Expense();
        String save = data.getR6_Save();
        distance = data.getR5_Distance();
        mIvPhoto = (CircleImageView) findViewById(R.id.iv_photo);

        UserInfoModel.Data userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
        if (userData != null) {
            String url = userData.getR1_User().getImageUrl();
            if (!TextUtils.isEmpty(url))
                ImageLoaderManager.setLoadPhoto(url.replaceAll("\\/", "/"), mIvPhoto);
        }


        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvBikeNo = (TextView) findViewById(R.id.tv_bikeno);
        mTvTime = (TextView) findViewById(R.id.tv_ride_time);
        mTvCost = (TextView) findViewById(R.id.tv_ride_cost);
        mTvSave = (TextView) findViewById(R.id.tv_ride_save);
        mTvDistance = (TextView) findViewById(R.id.tv_distance);
        mTvShare = (TextView) findViewById(R.id.tv_share);
        mTvShare.setOnClickListener(this);
        // setText skips empty values, so those views keep their layout text.
        setText(mTvPhone, phone);
        setText(mTvBikeNo, bicycleCode);
        setText(mTvTime, useTime);
        setText(mTvCost, fee);
        setText(mTvSave, save);
        setText(mTvDistance, distance);


        if (mAMap == null) {
            mAMap = mapView.getMap();
            // Tilt and rotate gestures and the zoom buttons are turned off.
            mAMap.getUiSettings().setTiltGesturesEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
        }
        // No route when the distance is missing or zero, or there are no points: a toast, then the
        // current position is looked up and marked.
        if (distance == null || "".equals(distance) || "0".equals(distance) || data
                .getR7_Locations() == null || data.getR7_Locations().size() == 0) {
            toast(getText(R.string.no_distance).toString());
            getCurrentPosition();

        } else if (data.getR7_Locations()
                .size() == 1) {//只有一个点
            if (data.getR7_Locations().size() == 1) {
                // Server points are GPS coordinates and are converted to map coordinates before
                // the marker is placed.
                LatLng one = convert(new LatLng(data.getR7_Locations().get(0).getLatitude(),
                        data.getR7_Locations().get(0).getLongitude()), CoordinateConverter.CoordType.GPS);
                addNormalMarker(one.latitude, one.longitude);
            }


        } else if (data.getR7_Locations()
                .size() == 0){

            toast(getText(R.string.get_rout_failed).toString());
            getCurrentPosition();

        }else {//有轨迹
            // Two or more points: the camera moves to the first converted point at zoom 15 while
            // the corrected line is fetched.
            RouteDetailModel.Data.R7_Locations posEntity = data.getR7_Locations().get(0);
            LatLng latLng = new LatLng(posEntity.getLatitude(), posEntity.getLongitude());
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convert(latLng,
                    CoordinateConverter.CoordType.GPS), 15));
            addRouteLine(data.getR7_Locations());
        }

        // Runs for every ride so the share link has a code.
        getInvitation();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_share:
                // The invitation is read at click time, so it is still null if getInvitation has
                // not finished.
                ShareHelper.createDialog(new ShareListener(umShareListener, this, invitation), this).show();
                break;
        }
    }

    /**
     * Does nothing for a null view or empty content.
     */
    private void setText(TextView view, String content) {
        if (view == null) return;
        if (!TextUtils.isEmpty(content))
            view.setText(content);
    }


    //多点同行
    private void addRouteLine(List<RouteDetailModel.Data.R7_Locations> locations) {

        final LBSTraceClient client = new LBSTraceClient(getApplicationContext());
        final List<TraceLocation> traceLocations = new ArrayList<TraceLocation>();
        for (int i = 0; i < locations.size(); i++) {

            traceLocations.add(getTraceLocation(locations.get(i)));

        }

        client.queryProcessedTrace(0, traceLocations, 1, new TraceListener() {
            @Override
            public void onRequestFailed(int type, String s) {
                if (type == 0 && traceLocations.size() > 2) {
                    List<TraceLocation> list = new ArrayList<TraceLocation>(2);
                    list.add(traceLocations.get(0));
                    list.add(traceLocations.get(traceLocations.size() - 1));
                    client.queryProcessedTrace(1, list, 1, this);

                }
            }

            @Override
            public void onFinished(int i, List<LatLng> list, int i1, int i2) {
                // The corrected path gets a start marker on its first point and an end marker on
                // its last, then is drawn as a line.
                addStartMarker(list.get(0));
                addEndMarker(list.get(list.size() - 1));


                drowPoluLine(list);
            }

            @Override
            public void onTraceProcessing(int i, int i1, List<LatLng> list) {

            }
        });

    }

    /**
     * Only latitude and longitude are set, after conversion from GPS to map coordinates.
     */
    private TraceLocation getTraceLocation(final RouteDetailModel.Data.R7_Locations positionEntity) {
        TraceLocation location = new TraceLocation();

        LatLng latLng = convert(new LatLng(positionEntity.getLatitude(), positionEntity.getLongitude()),
                CoordinateConverter.CoordType.GPS);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Draws the points as one 13-pixel line in #537edc.
     */
    private void drowPoluLine(List<LatLng> points) {

        PolylineOptions polylineOptions = new PolylineOptions().addAll(points)
                .width(13)
                .color(Color.parseColor("#537edc"));

        mAMap.addPolyline(polylineOptions);

    }

    /**
     * Builds a new converter for each call and returns the point in the map's coordinate system.
     */
    private LatLng convert(LatLng latLng, CoordinateConverter.CoordType type) {
        CoordinateConverter converter = new CoordinateConverter(this);
        // CoordType.GPS 待转换坐标类型
        converter.from(type);
        // sourceLatLng待转换坐标
        converter.coord(latLng);
        // 执行转换操作
        return converter.convert();
    }


    /**
     * 添加显示起点的marker
     */
    protected void addStartMarker(LatLng latLng) {

        // Used for the first point of a corrected track.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.start_position);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(icon)
                .infoWindowEnable(false)
                .title("起点");
        startMarker = mAMap.addMarker(markerOptions);


    }

    protected void addEndMarker(LatLng latLng) {

        // Same as addStartMarker but with the end icon and title "终点", for the last point.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.end_position);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(icon)
                .infoWindowEnable(false)
                .title("终点");
        startMarker = mAMap.addMarker(markerOptions);
    }






    //分享
    private UMShareListener umShareListener = new UMShareListener() {


        // Share outcomes only raise toasts; onStart does nothing.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            toast("分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            toast("分享取消了");

        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step is forwarded so the map renders, pauses, saves its state and
        // releases its resources with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Share page, built on the first getWeb call and then reused.
     */
    private UMWeb web;

    private void getInvitation() {
        // The user id comes from preferences; there is no login check here.
        String userId = userPreferences.userId().get();
        apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel myInvitationModel) {
                super.onApiCallback(response, myInvitationModel);
                if (response.isSuccessful()) {
                    // invitation stays null unless the response succeeds with code API_CODE_OK.
                    if (myInvitationModel.code.equals(Config.API_CODE_OK)) {
                        invitation = myInvitationModel.getData().getR1_Invitation();
                    }
                }
            }
        });
    }

    /**
     * Invitation code, raw until getWeb first runs, after which it holds the URL-encoded form.
     */
    private String invitation = null;

    /**
     * On the first call, URL-encodes the invitation in place and builds the page with it as the
     * "code" parameter, plus a title, the app icon and a description. Later calls return that same
     * object even if the invitation has changed.
     */
    public UMWeb getWeb() {
        if (web == null) {
            invitation = URLEncoder.encode(invitation);
            web = new UMWeb("http://app.example/index.php?s=" +
                    "/home/Notice/index.html&file=share_download&code="
                    + invitation);//连接地址

            web.setTitle("好友邀请");//标题
            web.setThumb(new UMImage(this, R.mipmap.icon));  //缩略图
            web.setDescription("结伴骑行，相约旧识的路。");//描述

        }
        return web;
    }


    /**
     * Coordinates of the last location fix, 0 until one arrives.
     */
    double mlatitude = 0;
    double mlongitude = 0;


    /**
     * Asks for a single fix and marks it when it arrives; a reverse-geocode result is ignored. The
     * fix goes to the marker with no conversion, unlike the GPS track points.
     */
    private void getCurrentPosition() {
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.setOnLocationGetListener(new OnLocationGetListener() {
            @Override
            public void onLocationGet(PositionEntity pos) {

                mlatitude = pos.latitue;
                mlongitude = pos.longitude;
                addNormalMarker(mlatitude, mlongitude);

            }

            @Override
            public void onRegecodeGet(PositionEntity pos) {

            }
        });
        locationTask.startSingleLocate();
    }


    /**
     * Callers convert first when needed: the single-point branch converts from GPS, and the
     * location fix is passed as is.
     */
    private void addNormalMarker(double mlatitude, double mlongitude) {

        // The camera centres on the point, in map coordinates, at zoom 15. The marker uses the
        // position icon and the same "起点" title as a track start.
        LatLng latLng = new LatLng(mlatitude, mlongitude);
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.index_position_icon);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(icon)
                .infoWindowEnable(false)
                .title("起点");
        startMarker = mAMap.addMarker(markerOptions);
    }
}
