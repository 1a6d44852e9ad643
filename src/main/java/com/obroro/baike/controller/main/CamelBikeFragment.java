/*
 * Runs the main map screen of a bike-sharing app. It shows the user's position on an AMap map,
 * loads nearby bikes around the map centre, lets the user tap a bike to plan a walking route and
 * reserve it, and switches to a ride panel while a ride runs. State is shared through an ACache
 * under string keys such as riding_status, book_flag and book_number, and through static fields
 * such as isRiding, myPosition, address and the MyHandler flags. Location fixes (onLocationGet)
 * and camera moves (onCameraChangeFinish) feed getNearbyBike. A marker tap runs searchWalkResult,
 * then onWalkRouteSearched, then popShow and reserveBike, while EventBus events (getLockStatus,
 * getRidingInfo) move the screen between riding and idle. A scan tap runs checkAndGo,
 * checkRideState, checkCanUse and goToScan, then onActivityResult, getMac and goToUnlock.
 */
package com.obroro.baike.controller.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseFragment;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.address.SearchAcivity_;
import com.obroro.baike.controller.callcenter.BugSubmitActivity_;
import com.obroro.baike.controller.callcenter.IllegallyParkActivity_;
import com.obroro.baike.controller.callcenter.UnlockingActivity_;
import com.obroro.baike.controller.callcenter.UserServiceActivity_;
import com.obroro.baike.controller.lock.BluetoothVersionCompatter;
import com.obroro.baike.controller.lock.IRequestConnect;
import com.obroro.baike.controller.lock.LockingActivity_;
import com.obroro.baike.controller.lock.RideFinishActivity;
import com.obroro.baike.controller.lock.RideFinishActivity_;
import com.obroro.baike.controller.lock.TimerService;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.map.BikeManager;
import com.obroro.baike.controller.map.CustomAlertDialog;
import com.obroro.baike.controller.map.GeofenceCircleManager;
import com.obroro.baike.controller.map.GeofenceParkingManager;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.map.OnLocationGetListener;
import com.obroro.baike.controller.map.RegeocodeTask;
import com.obroro.baike.controller.map.SensorEventHelper;
import com.obroro.baike.controller.map.ServiceDialog;
import com.obroro.baike.controller.map.WalkRouteOverlay;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.controller.my.IdentityVerifyActivity_;
import com.obroro.baike.controller.my.MyCenterActivity_;
import com.obroro.baike.controller.wallet.MyWalletActivity;
import com.obroro.baike.controller.wallet.MyWalletActivity_;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.controller.wallet.RechargeActivity_;
import com.obroro.baike.controller.wallet.RefundActivity_;
import com.obroro.baike.controller.zxing.InputNoActivity_;
import com.obroro.baike.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.Bike;
import com.obroro.baike.model.BookRoute;
import com.obroro.baike.model.CheckReserveModel;
import com.obroro.baike.model.GeofenceModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MacModel;
import com.obroro.baike.model.NearbyBikeModel;
import com.obroro.baike.model.PositionEntity;
import com.obroro.baike.model.PositionItem;
import com.obroro.baike.model.PriceModel;
import com.obroro.baike.model.ReserveModel;
import com.obroro.baike.model.RidingModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.model.quote.SignalPosition;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.AMapUtil;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.NetUtil;
import com.obroro.baike.util.StatusUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Map-load, camera, marker, route-search, countdown and click callbacks all arrive on this one
 * object. They share its fields, so a flag set in one callback, such as isRoute or isGetingBike,
 * changes what the others do.
 */
public class CamelBikeFragment extends BaseFragment implements View.OnClickListener,
        OnLocationGetListener, AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
        RouteSearch.OnRouteSearchListener, CountdownView.OnCountdownEndListener {
    /**
     * Title shared by the user's location marker (addMarker) and the riding marker
     * (addRidingMarker).
     */
    public final static String LOCATION_MARKER_FLAG = "mylocation";
    /**
     * Title of the centre marker that addMarkersToMap creates and pins to the middle of the
     * screen.
     */
    public final static String START_POSITION_MARKER_FLAG = "startposition";
    public static final int SHOW = 1;
    public static final int HIDE = 2;
    private final static String TAG = "CamelBikeFragment";
    /**
     * Static bike icons, so every instance of this fragment shares them. getNearbyBike creates
     * them lazily and replaces them on each nearby answer that has bikes.
     */
    public static BitmapDescriptor bitmapDescriptorNormal;
    public static BitmapDescriptor bitmapDescriptorGift;
    /**
     * Result code the scan screen returns to ask for a Bluetooth unlock. It is also passed on as
     * the request code to goToUnlock.
     */
    public static final int REQUEST_BLUETOOTH_LOCK = 102;
    /**
     * Static click guard. MyHandler's preventDoubleClick message clears it.
     */
    static boolean isclicked;
    private static final int GO_TO_RIDE_FINISH = 1;
    /**
     * Base radius in metres for the nearby area. addCircle draws twice this value (2000 m), and
     * onCameraChangeFinish treats a move of more than 0.3 times this value (300 m) as a new area.
     */
    private static final double RADIUS = 1000;
    private ServiceDialog dialog;
    private TextView ridingTime = null;
    private TextView ridingDistance;
    private Button ridingCloseAccount;
    private TextView ridingBikeNo;
    private TextView ridingSave;
    private TextView ridingCost;
    TextView reserveAddress = null;
    private CardView reserveLayout;
    /**
     * True while a nearby-bike request is in flight. Each caller of getNearbyBike checks it, so at
     * most one such request runs at a time when they do.
     */
    private boolean isGetingBike = false;
    /**
     * Static, so it survives the fragment being rebuilt. getRidingInfo, checkRideState and
     * getLockStatus set it, and most taps and location updates branch on it.
     */
    public static boolean isRiding = false;
    /**
     * Map centre used for nearby requests. onCameraChangeFinish updates it after each pan when no
     * route is shown and no ride runs, and OnSelectItem sets it to a chosen place.
     */
    private LatLng mStartPosition;
    private List<Bike> gdList;
    /**
     * Marker title that cancelBook and onEnd search for among the on-screen markers.
     */
    private static final String START = "起点";
    /**
     * True while a walking route is drawn. addMarkersToMap does nothing then, and
     * onCameraChangeFinish stops treating pans as new areas.
     */
    private boolean isRoute = false;
    GeofenceCircleManager circleManager;
    GeofenceParkingManager parkingManager;
    public static int flag = SHOW;

    private CardView ridingLayout;
    private RelativeLayout reserveTop = null;
    private TextView reserveBike;
    private Button reserveButtonReserve;
    private TextView reserveWalkTime;
    private TextView reserveWalkDistance;
    private ImageView mGift;
    private TextView reservingBaseTime = null;
    private TextView reserveBasePrice;
    private CardView reservingLayout;
    private View reservingCancelBook;
    private TextView reservingBikeNo;
    private CountdownView reservingCountdownView;
    private TextView tvDestination = null;
    private View destinationLine = null;
    private View destinationLayout = null;
    /**
     * Default camera zoom for moveToMyPosition and moveToStartPosition.
     */
    private static final int ZOOM = 15;
    private AMap mAmap;
    private MapView mMapView;
    private BikeManager mBikeManager;
    /**
     * Marker options built from the last nearby answer. They are cleared and rebuilt on each
     * answer that has bikes.
     */
    private ArrayList<MarkerOptions> optionList = null;
    private LinearLayout mLayScan;
    private ImageView mIvService;
    private ImageView mIvRefresh;
    private ImageView mIvMyPosition;
    private View mIvMy, mIvSearch, buttonExplain;
    private SensorEventHelper mSensorHelper;
    private Marker mLocMarker;
    private Marker mRideMarker;
    private LocationTask mLocationTask;
    private RegeocodeTask mRegeocodeTask;
    private WalkRouteResult mWalkRouteResult;
    private RouteSearch mRouteSearch;
    private Marker mPositionMark;
    private LatLng mEndPosition;
    /**
     * Last location fix, static. The service dialog reads it for the report screens and ignores
     * those choices while it is null.
     */
    public static LatLng myPosition;
    private MyHandler handler;
    /**
     * Result of needDeposit(): -1 hides the deposit banner, and 0 or 1 show it. A banner tap acts
     * only on 0 or 1.
     */
    private int type = -1;
    /**
     * False until the first fix arrives. That first fix creates the location marker, and later
     * fixes only move it.
     */
    private boolean mFirst = false;
    /**
     * Semi-opaque blue outline (alpha 180 of 255) for the nearby circle.
     */
    private static  final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    /**
     * Almost transparent fill (alpha 10 of 255) so the map stays readable under the circle.
     */
    private static  final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private Circle mCircle;
    private String logPath = "    CamelBikeFragment   ";
    /**
     * Set by the refresh button. toastNoBike shows the empty-area toast once for this flag or for
     * isCameraChange, then clears the flag it used.
     */
    private boolean refreshClicked = false;
    private boolean isCameraChange = false;
    /**
     * The first camera settle loads bikes even when the centre moved 300 m or less, which covers
     * the first settle where no previous centre exists (distance 0).
     */
    private boolean firstChange = true;
    private WalkRouteOverlay walkRouteOverlay;
    private boolean isreserving = false;
    private MyCustomDialog customDialogReserveLimit = null;
    private CustomAlertDialog customAlertDialog;
    private View view;
    /**
     * EventBus string that getRideError treats as the end of a ride.
     */
    public static String RIDE_FINISH = "ride_finish";
    private ACache mAcache;
    private MyCustomDialog mDialog;
    /**
     * Minimum move in metres before a camera settle refreshes, checked together with the 300 m
     * threshold.
     */
    private static final float DISTANCE_MOVE = 100;
    private View needDeposit;
    String getBikeNo = null;
    private UserPreferences userPreferences;
    public static String intentOrderNumber = "1";
    public static String intentMac = "2";
    public static String intentBikeNumber = "3";
    public static String intentKey = "4";
    public static String intentAmount = "5";
    public static String intentUerId = "6";
    /**
     * Set when a ride ends. It lets startRefresh reload bikes once even while another refresh is
     * in flight.
     */
    private boolean rideFinished = false;
    private String orderNumber;
    private String bikeNumber;

    /**
     * Tag values compared with ridingLayout.getTag() to decide whether the slide-out animation and
     * related hiding apply.
     */
    private String LAYOUT_RIDING = "1";
    private String LAYOUT_RESERVE = "2";
    private String BUTTON_RESERVE = "3";
    /**
     * Request code for the Bluetooth close-account screen. Its result reaches
     * requestCloseAccountResult through onActivityResult.
     */
    public int requestCloseAccountCode = 15;
    /**
     * Request code for the scan and manual-number screens. onActivityResult handles their unlock
     * results under it.
     */
    public int requestUnlock = 12;
    private IRequestResult requestCloseAccountResult = null;
    private long doubleClickDelay = 1000;
    /**
     * True only while the back-key cancel dialog is open. cancelBook(exist()) then also finishes
     * the activity.
     */
    private boolean isExist = false;
    /**
     * Set in onSaveInstanceState and cleared in onResume. onDestroy keeps the cached book number
     * only while it is set.
     */
    private boolean isSaveInstance = false;
    /**
     * True from the start of checkRideState until its answer. onResume, the scan tap and
     * startRefresh skip a new check while it is set.
     */
    private boolean isChecking = false;
    final boolean debugMainRiding = false;
    /**
     * False for 3 seconds after moveToStartPosition, so location updates do not pull the camera
     * back to the user during that animation.
     */
    private boolean canmove = true;
    private FrameLayout frameLayout = null;
    private TextView riddingPopDistance = null;

    /**
     * Time the scan screen last returned. onResume skips the ride check for 2000 ms after it,
     * because the unlock flow is already running.
     */
    private long backFromScanTime = -1;
    /**
     * Value passed as next to checkRideState so that checkCanUse runs when the server reports no
     * ride.
     */
    final int CHECK_FOR_UNLOCK = 6;
    /**
     * Guards getMac so that only one MAC request runs at a time. Each answer clears it.
     */
    private boolean isGettingMac = false;

    public static interface OnFragmentListener{
        void back(int retry);

        void address(String address);
    }

    /**
     * Static handler holding a reference to the fragment. It carries the refresh spinner timeout,
     * the click guard and the search-screen throttle. Its static flags are shared by every
     * instance.
     */
    private static class MyHandler extends Handler {
        static final int preventDoubleClick = 0;
        static final int stopRefresh = 100;
        static final int GOTO_SERCH = 12;
        static final int RESET_CAN_GO = 13;
        private CamelBikeFragment camelBikeFragment;
        /**
         * isRefresh is true while a refresh's nearby request is pending. showRefresh is true until
         * the minimum spin time ends. can_go is false while a search launch is throttled.
         */
        static boolean isRefresh = false;
        static boolean showRefresh = false;
        static boolean can_go = true;

        /**
         * The fragment reference is set once. onDestroy removes this handler's pending messages.
         */
        MyHandler(CamelBikeFragment camelBikeFragment) {
            this.camelBikeFragment = camelBikeFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case preventDoubleClick:
                    CamelBikeFragment.isclicked = false;
                    break;
                // Fires refresh_time after startRefresh. The spin stops here only if the nearby
                // answer already came (isRefresh false); otherwise that answer stops it.
                case stopRefresh:
                    showRefresh = false;
                    if (!isRefresh) {
                        camelBikeFragment.stopRefresh();
                    }
                    break;
                // can_go blocks repeated launches until RESET_CAN_GO arrives can_go_delay later.
                // Request code 1 is handled in onActivityResult.
                case GOTO_SERCH:
                    if (can_go) {
                        can_go = false;
                        Intent intent = new Intent(camelBikeFragment.getActivity(), SearchAcivity_.class);
                        // Passes the current address only when non-empty. The city code always
                        // goes along, and onClick makes sure it is set before sending this
                        // message.
                        if (address != null && address.length() != 0) {
                            intent.putExtra("mPos", address);
                        }
                        intent.putExtra("city", MainActivity.cityCode);
                        camelBikeFragment.startActivityForResult(intent, 1);
                        sendEmptyMessageDelayed(RESET_CAN_GO, camelBikeFragment.getResources().getInteger(R.integer.can_go_delay));
                    }
                    break;
                case RESET_CAN_GO:
                    can_go = true;
                    break;
            }
        }
    }

    /**
     * Empty public constructor, which Android needs to recreate the fragment.
     */
    public CamelBikeFragment() {
    }

    /**
     * Last address for the user's fix. onLocationGet replaces an empty one with the
     * unknown-address string.
     */
    static String address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater localInflater = getLayoutInflater(savedInstanceState);
        // The inflated view is kept across calls. Finding views, attaching listeners, setting up
        // the map and location and padding for the status bar run only the first time.
        if (view == null) {
            view = localInflater.inflate(R.layout.layout_camelbike, container, false);
            tvDestination = (TextView) view.findViewById(R.id.tv_destination);
            destinationLine = view.findViewById(R.id.destination_line);
            destinationLayout = view.findViewById(R.id.layout_destination);
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_view);
            mIvMy = view.findViewById(R.id.iv_my);
            mIvSearch = view.findViewById(R.id.iv_search);
            buttonExplain = view.findViewById(R.id.btn_explain);
            mAcache = ACache.get(getActivity());
            userPreferences = new UserPreferences(getActivity().getApplicationContext());
            needDeposit = view.findViewById(R.id.layout_no_deposit);
            needDeposit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only deposit states 0 and 1 react. The banner is then disabled so that
                    // repeated taps don't stack screens, and enableGoToDepotButton turns it back
                    // on in onResume.
                    if (type == 0 || type == 1) {
                        goToMemberIdentify();
                        needDeposit.setEnabled(false);
                    }

                }
            });
            // The banner is one title-bar height tall and sits below the title bar, pulled up by
            // the deposit padding. For example, a 48 dp title with 8 dp padding gives a 40 dp top
            // margin.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.margin_title_height));
            float titleHeight = getResources().getDimension(R.dimen.margin_title_height);
            float depositPadding = getResources().getDimension(R.dimen.margin_need_deposit_padding);
            params.topMargin = (int) (titleHeight - depositPadding);
            params.leftMargin = (int) getResources().getDimension(R.dimen.margin_title_left);
            params.rightMargin = (int) getResources().getDimension(R.dimen.margin_title_right);
            needDeposit.setLayoutParams(params);
            if (needDeposit.getVisibility() == View.VISIBLE) {
                needDeposit.setVisibility(View.GONE);
            }
            // The location task must exist before initMap and onResume, which call
            // mLocationTask.startLocate.
            initLocation();
            initMap(savedInstanceState);
            mRegeocodeTask = new RegeocodeTask(getActivity());
            mRouteSearch = new RouteSearch(getActivity());
            mRouteSearch.setRouteSearchListener(this);
            mIvMy.setOnClickListener(this);
            mIvSearch.setOnClickListener(this);
            buttonExplain.setOnClickListener(this);
            //状态栏高度
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + StatusUtil.getStatusHeight(getActivity()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上，系统的栏默认透明
            StatusUtil.setImmerseTitleBar(getActivity(), view.findViewById(R.id.layout_title_bar), true, (int) getResources().getDimension(R.dimen.margin_title_height));
        }
        handler = new MyHandler(this);
        // A kept view may still hang under the container of an earlier call. It must be detached
        // first, or Android throws when it is added again.
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }

        // Reloads a live booking from the server, with the bike number it holds.
        if (isBook()) {
            String bookNo = mAcache.getAsString("book_number");
            checkBook(bookNo);
        }
        // The deposit banner is shown only for a logged-in user whose cached state needs it.
        if (checkLogin()) {
            type = needDeposit();
            if (type != -1) {
                showNeedDeposit();
            }
        }
        // The explain button is visible only while logged out. The login and LOG_OUT events keep
        // it in step later.
        if (checkLogin()) {
            if (buttonExplain.getVisibility() == View.VISIBLE) {
                buttonExplain.setVisibility(View.GONE);
            }
        } else {
            if (buttonExplain.getVisibility() != View.VISIBLE) {
                buttonExplain.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Creates the map from saved state, then obtains AMap once. Tilt, zoom buttons and rotation
     * are turned off, and this object becomes the load, camera and marker listener.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) view.findViewById(R.id.map);
        // MapView.onCreate must get the saved state before getMap, or the map is not set up.
        mMapView.onCreate(savedInstanceState);
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            UiSettings uiSettings = mAmap.getUiSettings();
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            mAmap.setOnMapLoadedListener(this);
            mAmap.setOnCameraChangeListener(this);
            mAmap.setOnMarkerClickListener(this);
        }

        mSensorHelper = new SensorEventHelper(getActivity());
        mSensorHelper.registerSensorListener();
        // The bike and geofence managers are bound to this AMap and made once per instance.
        if (mBikeManager == null) {
            mBikeManager = new BikeManager(mAmap);
        }
        if (circleManager == null) {
            circleManager = new GeofenceCircleManager(mAmap);
        }
        if (parkingManager == null) {
            parkingManager = new GeofenceParkingManager(mAmap);
        }

        mIvMyPosition = (ImageView) view.findViewById(R.id.iv_my_position);
        mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
        mIvService = (ImageView) view.findViewById(R.id.iv_service);
        mGift = (ImageView) view.findViewById(R.id.iv_gift);
        mLayScan = (LinearLayout) view.findViewById(R.id.layout_scancode);

        mIvService.setOnClickListener(this);
        mGift.setOnClickListener(this);
        mLayScan.setOnClickListener(this);
        mIvRefresh.setOnClickListener(this);
        mIvMyPosition.setOnClickListener(this);
        reserveTop = (RelativeLayout) view.findViewById(R.id.layout_top);
        riddingPopDistance = (TextView) view.findViewById(R.id.textView4);
        // initDialog, initReserve and initRiding look up their views, and both reserve cards and
        // the ride card start hidden.
        initDialog();
        initReserve();
        initRiding();
    }

    /**
     * Looks up the ride card's views. The close-account button leads to bluetoothClose, and the
     * card starts hidden until showRiding.
     */
    private void initRiding() {
        ridingLayout = (CardView) view.findViewById(R.id.layout_ride);
        ridingTime = (TextView) view.findViewById(R.id.tv_riding_time);
        ridingDistance = (TextView) view.findViewById(R.id.tv_riding_distance);
        ridingSave = (TextView) view.findViewById(R.id.tv_riding_save);
        ridingCost = (TextView) view.findViewById(R.id.tv_riding_price);
        ridingCloseAccount = (Button) view.findViewById(R.id.tv_riding_close_account);
        ridingBikeNo = (TextView) view.findViewById(R.id.tv_riding_bike_no);
        ridingCloseAccount.setOnClickListener(this);
        if (ridingLayout.getVisibility() == View.VISIBLE) {
            ridingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the reserve card (before booking) and the reserving card (with the countdown). When
     * the countdown ends, onEnd cancels the booking locally.
     */
    private void initReserve() {
        reserveButtonReserve = (Button) view.findViewById(R.id.btn_reserve);
        reserveWalkTime = (TextView) view.findViewById(R.id.tv_time);
        reserveWalkDistance = (TextView) view.findViewById(R.id.tv_distance);
        reserveAddress = (TextView) view.findViewById(R.id.tv_address);
        reserveBike = (TextView) view.findViewById(R.id.tv_reserve_bike);
        reserveLayout = (CardView) view.findViewById(R.id.layout_reserve);
        reservingBaseTime = (TextView) view.findViewById(R.id.tv_base_time);
        reserveBasePrice = (TextView) view.findViewById(R.id.tv_price);

        reservingLayout = (CardView) view.findViewById(R.id.layout_reserving);
        reservingCancelBook = view.findViewById(R.id.btn_cancel_book);
        reservingBikeNo = (TextView) view.findViewById(R.id.reserving_bike_no);
        reservingCountdownView = (CountdownView) view.findViewById(R.id.tv_countDown);
        reservingCountdownView.setOnCountdownEndListener(this);
        reservingCancelBook.setOnClickListener(this);
        reserveButtonReserve.setOnClickListener(this);
        showReserve(false);
        if (reservingLayout.getVisibility() == View.VISIBLE) {
            reservingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the service sheet. Illegal-parking and fault reports carry myPosition and are ignored
     * until a fix exists. The unlocking-help and more-service choices always open.
     */
    private void initDialog() {
        dialog = new ServiceDialog(getActivity(), new ServiceDialog.OnClickDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.layout_illegally_park:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), IllegallyParkActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_trouble:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), BugSubmitActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_unlocking:
                        startActivity(new Intent(getActivity(), UnlockingActivity_.class));
                        break;
                    case R.id.layout_more:
                        startActivity(new Intent(getActivity(), UserServiceActivity_.class));
                        break;
                }
            }
        });
        // The sheet sits at the bottom, spans the full width with no decor padding, wraps its
        // height, and closes on an outside touch or back.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.popWindow_animation);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must get the lifecycle call to resume drawing. Location is restarted here
        // because onPause stops it.
        mMapView.onResume();
        getFocus();
        if (mSensorHelper == null) {
            mSensorHelper = new SensorEventHelper(getActivity());
        }
        mSensorHelper.registerSensorListener();
        mLocationTask.startLocate();
        // The server ride check runs only when the cache reports no ride ("0" or missing), no
        // check is running, and at least 2000 ms have passed since the scan screen returned. A
        // return at t and a resume at t+300 ms skip the check.
        if (checkLogin()) {
            String status = mAcache.getAsString("riding_status");
            if (status == null || "0".equals(status)) {
                if (!isChecking) {
                    if (backFromScanTime == -1 || (System.currentTimeMillis() - backFromScanTime) > 2000) {
                        checkRideState();
                    }
                }
            }

        }
        // During a ride, the host's Bluetooth link is re-established if it dropped.
        if (isRiding) {
            noticeMainRiding();
        }
        isSaveInstance = false;
        // With no ride and no booking, the banner is re-enabled and any walking route is cleared
        // with the centre marker restored. The camera goes back to the user after 2 s, and the
        // ride card is slid out when it carries the reserve tag.
        if (!isRiding) {
            if (!isBook()) {
                enableGoToDepotButton();
                if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        addMarkersToMap();
                    }
                    // The runnable checks mAmap again because onDestroy may have cleared it during
                    // the 2 s.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAmap != null) {
                                moveToMyPosition();
                            }
                        }
                    }, 2000);
                    cancelRoute();
                }
            }
        }
    }

    /**
     * Only works when the host activity implements IRequestConnect. If it is not connected, a MAC
     * request with the connectBluetooth action lets onMacGet hand the MAC and key to
     * requestConnect.
     */
    protected void noticeMainRiding() {
        if (getActivity() != null && getActivity() instanceof IRequestConnect) {
            IRequestConnect requestConnect = (IRequestConnect) getActivity();
            if (!requestConnect.isConnected()) {
                getMac(intents[1]);
            }
        }
    }

    private void showNeedDeposit() {
        if (needDeposit != null && needDeposit.getVisibility() != View.VISIBLE) {
            needDeposit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the disable done by the banner click.
     */
    void enableGoToDepotButton() {
        if (needDeposit != null && !needDeposit.isEnabled()) {
            needDeposit.setEnabled(true);
        }
    }

    private void hideNeedDeposit() {
        if (needDeposit != null && needDeposit.getVisibility() == View.VISIBLE) {
            needDeposit.setVisibility(View.GONE);
        }
    }

    /**
     * SINGLE_TOP stops a second copy of the identify screen when it is already on top.
     */
    private void goToMemberIdentify() {
        Log.i(TAG, "goToMemberIdentify: ");
        startActivity(new Intent(getActivity(), MemberShipIdentify_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void goToDeposit() {
        goToMemberIdentify();
    }


    /**
     * Used as the cache key "0" through remote_balance_status + "". checkCanUse stores the
     * server's R1_Status under it.
     */
    private static final int remote_balance_status = 0;

    /**
     * Reads the cached user state. State "1" with refund_type "3" gives 1, state "1" with any
     * other refund type gives 0, and anything else (including no cache) gives -1.
     */
    private int needDeposit() {
        if ("1".equals(mAcache.getAsString(remote_balance_status + ""))) {
            if ("3".equals(mAcache.getAsString("refund_type"))) {
                return 1;
            }
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * 获得焦点
     */
    private void getFocus() {
        // Before the view exists there is nothing to focus, so back handling waits for the next
        // resume.
        if (getView() == null) {
            return;
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (isRiding) {
                            // Example: a press at t shows the exit hint, a press at t+1500 ms
                            // finishes the activity, and one at t+2500 ms shows the hint again.
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            } else {
                                getActivity().finish();
                            }
                            return true;
                        } else if (isBook()) {
                            isExist = true;
                            showCancelDialog();
                            return true;
                        } else if (mWalkRouteResult != null) {
                            mWalkRouteResult = null;
                            walkRouteOverlay.removeFromMap();
                            isRoute = false;
                            addMarkersToMap();
                            moveToStartPosition();
                            cancelRoute();
                            return true;
                        } else {
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            } else {
                                getActivity().finish();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Time of the last exit hint. Starting at 0 makes the first press always show the hint.
     */
    long exitTime = 0;

    /**
     * 接收通知 BUS
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLockStatus(String status) {
        if (status.equals("unlocking_success")) {
            // The switch to ride mode runs once. It cancels any booking, clears the route and
            // bikes, shows the riding marker, and hides the location marker, the circle and the
            // centre marker.
            if (!isRiding) {
                if (isBook()) {
                    cancelBook();
                }
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                }
                if (LAYOUT_RESERVE.equals(ridingLayout.getTag())) {
                    ridingLayout.clearAnimation();
                }
                mBikeManager.clearBike();
                if (mRideMarker != null) {
                    mRideMarker.setVisible(true);
                }
                if (mLocMarker != null) {
                    mLocMarker.setVisible(false);
                }
                if (mCircle != null) {
                    mCircle.setVisible(false);
                }
                if (mPositionMark != null) {
                    mPositionMark.remove();
                    mPositionMark = null;
                }
                isRiding = true;
            }
            // Bikes are cleared and the timer service is connected even when the ride view was
            // already on.
            mBikeManager.clearBike();
            TimerService.getConnet(getActivity());
        } else if (status.contains("LOG_OUT")) {
            if (buttonExplain.getVisibility() != View.VISIBLE) {
                buttonExplain.setVisibility(View.VISIBLE);
            }
        } else if (Config.STATUS_CHANGE.equals(status)) {
            type = needDeposit();
            if (type != -1) {
                showNeedDeposit();
            } else {
                hideNeedDeposit();
            }
        }
    }


    /**
     * 骑行状态获取
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRidingInfo(RidingModel.Data data) {
        if (data.getR5_Status() == 1) {
            mAcache.put("riding_status", "1");
            orderNumber = data.getR7_LogId();
            bikeNumber = data.getR6_BikeNo();
            showRiding(data);
            isRiding = true;
        } else {
            isRiding = false;
            bikeNumber = null;
            orderNumber = null;
            stopService();
            mAcache.put("riding_status", "2");
            mAcache.remove(Config.p2_LogId);
            hideRiding();
            // rideFinished lets the next refresh reload bikes once, even if another refresh is
            // running.
            rideFinished = true;
            if (mStartPosition != null && !isGetingBike) {
                getNearbyBike(mStartPosition);
            }
            Intent intent = new Intent(getActivity(), RideFinishActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRideError(String error) {
        if (!TextUtils.isEmpty(error) && error.equals(RIDE_FINISH)) {
            mAcache.remove("riding_status");
            stopService();
            hideRiding();
            toast("骑行结束");
        }
    }

    /**
     * 附近单车
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSelectItem(PositionItem item) {
        if (isBook()) {
            toast("已有预约单车");
            return;
        }
        if (isRiding) {
            toast("骑行中");
            return;
        }
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                addMarkersToMap();
            }
            if (item != null) {
                // The coordinates matter only when the centre marker is first created; it is then
                // pinned to the screen centre.
                addMarkersToMap(item.getLatitue(), item.getLongitude());
                mStartPosition = new LatLng(item.getLatitue(), item.getLongitude());
                moveToStartPosition(20);
            } else {
                moveToMyPosition();
            }
            cancelRoute();
            if (!isGetingBike) {
                getNearbyBike(mStartPosition);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void login(LoginModel.Data login) {
        if (buttonExplain.getVisibility() == View.VISIBLE) {
            buttonExplain.setVisibility(View.GONE);
        }
    }

    /**
     * Ride cost with its currency unit. It stays "0" plus the unit when the server sends no cost.
     * goClose needs it to be non-empty.
     */
    String amount;

    /**
     * Fills the ride card. Each template has a "*" that is replaced by value and unit. For
     * example, R2_RideTime 12 with unit 分 puts "12分" into the ride-time text. The card is then
     * made visible.
     */
    private void showRiding(RidingModel.Data data) {
        if (TextUtils.isEmpty(data.getR3_RideCost())) {
            amount = "0" + getString(R.string.yuan);
        } else {
            amount = data.getR3_RideCost() + getString(R.string.yuan);
        }
        showTextBikeInfo(ridingTime, String.valueOf(data.getR2_RideTime()), "分", getString(R.string.riding_ride_time));
        showTextBikeInfo(ridingDistance, String.valueOf(data.getR1_Distance()), "千米", getString(R.string.riding_distance));
        showTextBikeInfo(ridingCost, String.valueOf(data.getR3_RideCost()), getString(R.string.yuan), getString(R.string.riding_ride_cost));
        ridingSave.setText(getString(R.string.riding_save).replace("*", data.getR4_Save()));
        ridingBikeNo.setText(getString(R.string.riding_bike_no).replace("*", data.getR6_BikeNo()));
        if (ridingLayout.getVisibility() != View.VISIBLE) {
            ridingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spans start at index 0, so they fit only templates that begin with "*". Example: value
     * "12", unit "分", text "*..." gives colour and bold over characters 0 to 3, the absolute size
     * over 0 to 2, and the 1.167 scale on character 2.
     */
    void showTextBikeInfo(TextView textView, String value, String unit, String text) {
        int colorBlue = getResources().getColor(R.color.app_style);
        int size = (int) getResources().getDimension(R.dimen.riding_value_size);
        SpannableString spannableString = new SpannableString(text.replace("*", value + unit));

        //字体颜色
        spannableString.setSpan(new ForegroundColorSpan(colorBlue), 0, value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //字体加粗
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置字体大小为X dp 的字体
        spannableString.setSpan(new AbsoluteSizeSpan(size), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置字体大小为原字体大小的1.167倍 的字体
        spannableString.setSpan(new RelativeSizeSpan(1.167f), value.length(), value.length() + unit.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    /**
     * Restores idle map markers. Any of the three may still be null before the first fix; the
     * NullPointerException catch then skips the remaining calls.
     */
    private void hideRiding() {
        isRiding = false;
        if (ridingLayout.getVisibility() == View.VISIBLE) {
            ridingLayout.setVisibility(View.GONE);
        }
        addMarkersToMap();
        try {
            mRideMarker.setVisible(false);
            mLocMarker.setVisible(true);
            mCircle.setVisible(true);
        } catch (NullPointerException e) {
            Log.i(TAG, "hideRiding: ");
        }

    }

    /**
     * Tells TimerService to stop, then stops it as an Android service as well.
     */
    public void stopService() {
        TimerService.stop(getActivity());
        Intent riding = new Intent(getActivity(), TimerService.class);
        getActivity().stopService(riding);
    }


    /**
     * 获取附近单车
     */
    private void getNearbyBike(LatLng poi) {
        if (poi == null) {
            return;
        }
        String userId = userPreferences.userId().get();
        GCJ2WGS gcj2WGS = new GCJ2WGS();
        LatLng point = gcj2WGS.delta(poi.latitude, poi.longitude);
        HttpUIDelegate uiDelegate = getHttpUIDelegate();

        if (checkLogin() && userId != null && uiDelegate != null) {
            isGetingBike = true;
            apiHelper.getNearby(userId, point.latitude, point.longitude, getHttpUIDelegate(),
                    "", new ApiCallback<NearbyBikeModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, NearbyBikeModel nearbyBikeModel) {
                            super.onApiCallback(httpResponse, nearbyBikeModel);
                            // Every answer ends the request, also one that a return below drops.
                            // isRefresh is cleared on every answered request, including ones not
                            // started by startRefresh, and this lets the next refresh begin.
                            MyHandler.isRefresh = false;
                            if (!MyHandler.showRefresh) {
                                stopRefresh();
                            }
                            isGetingBike = false;
                            // A failed HTTP answer skips the markers but still reaches the circle
                            // update.
                            if (httpResponse.isSuccessful()) {
                                if (nearbyBikeModel == null) {
                                    return;
                                }
                                // Answers that arrive after a ride began are dropped, keeping
                                // bikes off the ride map.
                                if (isRiding) {// 骑行中不显示附近单车
                                    return;
                                }
                                if (nearbyBikeModel.code.equals(Config.API_CODE_OK)) {
                                    NearbyBikeModel.Data data = nearbyBikeModel.getData();
                                    List<NearbyBikeModel.Data.R1_BikeList> bikeList = data.getR1_BikeList();
                                    if (bikeList != null && bikeList.size() > 0) {
                                        if (mBikeManager == null) {
                                            return;
                                        }
                                        if (optionList != null) {
                                            optionList.clear();
                                        }

                                        if (bitmapDescriptorNormal == null) {
                                            bitmapDescriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.py_bicycle_icon);
                                        }
                                        Bitmap bitmap = null;
                                        Bitmap bitmapNormal = null;
                                        // Each loop rebuilds the descriptor from the drawable
                                        // until getBitmap returns a bitmap. Afterwards the static
                                        // field holds the descriptor made on the last pass.
                                        while (bitmapNormal == null) {
                                            bitmapNormal = bitmapDescriptorNormal.getBitmap();
                                            bitmapDescriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.py_bicycle_icon);
                                        }
                                        if (bitmapDescriptorGift == null) {
                                            bitmapDescriptorGift = BitmapDescriptorFactory.fromResource(R.drawable.red_bicycle_icon);
                                        }

                                        while (bitmap == null) {
                                            bitmap = bitmapDescriptorGift.getBitmap();
                                            bitmapDescriptorGift = BitmapDescriptorFactory.fromResource(R.drawable.red_bicycle_icon);
                                        }
                                        // Gift bikes get the red icon. The manager receives the
                                        // whole new option list.
                                        optionList = getMarkOptionsList(bikeList,bitmapDescriptorGift,bitmapDescriptorNormal);
                                        mBikeManager.addBikeOptiption(optionList);
                                    } else {
                                        toastNoBike();
                                        mBikeManager.clearBike();
                                    }
                                } else {
                                    toastNoBike();
                                    mBikeManager.clearBike();
                                }
                            }
                            // When reached, the circle follows the requested point, not the
                            // answer. It is created once and then moved, and its radius is reset
                            // to RADIUS, which addCircle doubled at creation.
                            if (mCircle == null) {
                                addCircle(poi, RADIUS);
                            } else {
                                mCircle.setCenter(poi);
                                mCircle.setRadius(RADIUS);
                            }

                        }
                    });
        }
    }

    /**
     * Returns null for a null or empty list. HasGift "0" picks the normal icon, and any other
     * value picks the gift icon. A gift bike whose Destination is not "0" keeps it as the snippet,
     * for example "1,3", which onMarkerClick later turns into labels. Bikes without a number are
     * left out.
     */
    private static ArrayList<MarkerOptions> getMarkOptionsList(List<NearbyBikeModel.Data.R1_BikeList> bikeList,
                                                               BitmapDescriptor bitmapDescriptorGift, BitmapDescriptor bitmapDescriptorNormal) {
        if (bikeList == null) {return null;}
        ArrayList<MarkerOptions> optionList = new ArrayList<>(bikeList.size());
        if (bikeList.size() <= 0) {
            return null;
        }
        for (int i = 0; i < bikeList.size(); i++) {
            NearbyBikeModel.Data.R1_BikeList bikeNear = bikeList.get(i);
            MarkerOptions option = new MarkerOptions();
            String title = bikeNear.getBikeNo();
            option.title(title)
                    .icon("0".equals(bikeNear.getHasGift()) ? bitmapDescriptorNormal : bitmapDescriptorGift)
                    .position(GCJ2WGS.gps84_To_Gcj02(bikeNear.getLatitude(),
                            bikeNear.getLongitude()))
                    .setFlat(true).anchor(0.5f, 1).infoWindowEnable(false);
            if (!"0".equals(bikeNear.getHasGift()) && !"0".equals(bikeNear.getDestination())) {
                option.snippet(bikeNear.getDestination());
            }
            if (title != null) {
                optionList.add(option);
            } else {
                Log.e("mtag", "getMarkOptionsList bikeNumber == null ");
            }
        }
        return optionList;
    }

    /**
     * Maps a comma list of codes to labels through getDes. For example, "2,4" gives metro station
     * and hospital. A code that is not a number makes Integer.parseInt throw.
     */
    private List<String> getDestination(String tag) {
        List<String> dest = new ArrayList<>();
        if (tag.indexOf(",") == -1) {
            dest.add(getDes(tag));
        } else {
            String[] tags = tag.split(",");
            for (int i = 0; i < tags.length; i++) {
                dest.add(getDes(tags[i]));
            }
        }
        return dest;
    }

    /**
     * Codes 1 to 5 map to bus stop, metro station, school, hospital and bank. Any other number
     * gives an empty string.
     */
    private String getDes(String tag) {
        String dest = "";
        switch (Integer.parseInt(tag)) {
            case 1:
                dest = "公交站";
                break;
            case 2:
                dest = "地铁站";
                break;
            case 3:
                dest = "学校";
                break;
            case 4:
                dest = "医院";
                break;
            case 5:
                dest = "银行";
                break;
        }
        return dest;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment life, so bus events arrive even while the view is
        // paused. onDestroy unregisters.
        EventUtil.register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The map and location follow the pause. onResume restarts both.
        mMapView.onPause();
        if (mLocationTask != null) {
            mLocationTask.stopLocate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        String book = reserveBike.getText().toString();
        if (book != null && isBook()) {
            mAcache.put("book_number", book);
        }
        isSaveInstance = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mAmap.clear();
        mAmap = null;

        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        stopService();
        mLocationTask.stopLocate();
        mLocationTask.onDestroy();
        mLocationTask = null;
        EventUtil.unregister(this);
        handler.removeCallbacksAndMessages(null);

        // Without a saved state, the book number is dropped, so a fresh start asks the server
        // instead.
        if (!isSaveInstance) {
            if (mAcache.getAsString("book_number") != null) {
                mAcache.remove("book_number");
            }
        }

        hideDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (customDialogReserveLimit != null) {
            customDialogReserveLimit.dismiss();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }


    /**
     * Starts the refresh spinner, asks the server for the ride state, and reloads bikes around the
     * centre. The stopRefresh message posted here ends the minimum spin time.
     */
    private void startRefresh() {

        // isRefresh blocks a second refresh while one is in flight. In that case only a pending
        // after-ride reload (rideFinished) is served, and that flag is consumed either way.
        if (!MyHandler.isRefresh) {
            MyHandler.isRefresh = true;
            MyHandler.showRefresh = true;
            handler.sendEmptyMessageDelayed(MyHandler.stopRefresh, getResources().getInteger(R.integer.refresh_time));

            mIvRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progressbar_rotate));
            if (!isChecking) {
                checkRideState();
            }
            if (mStartPosition != null) {
                if (!isGetingBike) {
                    getNearbyBike(mStartPosition);
                }
            } else {
                Log.e("mtag", logPath + "无法获取附近单车   mStartPosition!=null    ?   " + (mStartPosition != null) + "    isGetingBike?   " + isGetingBike);
            }
        } else if (rideFinished) {
            if (mStartPosition != null && !isGetingBike) {
                getNearbyBike(mStartPosition);
            }
            rideFinished = false;
        }

    }


    private void stopRefresh() {
        mIvRefresh.clearAnimation();
    }

    /**
     * 添加中心位置 marker
     */
    private void addMarkersToMap() {
        addMarkersToMap(0, 0);
    }

    /**
     * Does nothing while a route is shown. Otherwise it creates the centre marker once and, on
     * each call, pins it to the middle pixel of the map. Z-index 100 keeps it above bike markers,
     * and it takes no taps.
     */
    private void addMarkersToMap(double latitude, double longitude) {
        if (isRoute) {// 规划路线
            return;
        }
        if (mPositionMark == null) {
            MarkerOptions options = new MarkerOptions();
            options.setFlat(true);
            options.title(START_POSITION_MARKER_FLAG);
            options.anchor(0.5f, 1);
            options.position(new LatLng(latitude, longitude));
            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dq_position_icon)));
            mPositionMark = mAmap.addMarker(options);
        }
        // Positioning by pixels keeps the marker at the screen centre whatever its coordinates.
        // For example, a 1080 by 1600 map puts it at (540, 800).
        mPositionMark.setPositionByPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
        mPositionMark.setZIndex(100);
        mPositionMark.setClickable(false);
        mPositionMark.setInfoWindowEnable(false);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Scan tap. A loading dialog shows first, and a missing token goes to login. A cached
            // "2" goes straight to checkCanUse, whose answer closes the dialog. A missing or "0"
            // status checks the ride first unless a check runs. A "1" shows the ride card.
            case R.id.layout_scancode:
                if (customAlertDialog != null) {
                    customAlertDialog.dismiss();
                }
                customAlertDialog = new CustomAlertDialog(getActivity(), getString(R.string.loading));
                customAlertDialog.show();
                if (TextUtils.isEmpty(userPreferences.accessToken().get())) {
                    customAlertDialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivity_.class));
                    return;
                }
                if ("2".equals(mAcache.getAsString("riding_status"))) {
                    checkCanUse();
                    return;
                }
                String ridingStatus = mAcache.getAsString("riding_status");
                if ((ridingStatus == null || "0".equals(ridingStatus))) {
                    if (!isChecking) {
                        checkAndGo();
                    }
                } else {
                    if ("1".equals(ridingStatus)) {
                        toast(getString(R.string.riding));
                        if (ridingLayout.getVisibility() != View.VISIBLE) {
                            ridingLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        checkAndGo();
                    }
                    customAlertDialog.dismiss();
                }
                break;
            // Refresh is refused during a ride, when logged out, or with a booking. Otherwise any
            // route is cleared, the camera goes back to the last centre and is locked for 3 s, and
            // a refresh starts.
            case R.id.iv_refresh:
                if (isRiding) {
                    toast(getString(R.string.riding));
                    return;
                }
                if (!checkLogin()) {
                    goToLogin(true);
                    return;
                }
                if (isBook()) {
                    toast(getString(R.string.cancel_reserve));
                    return;
                }
                if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        addMarkersToMap();
                    }
                    moveToStartPosition();
                    cancelRoute();
                }
                refreshClicked = true;
                startRefresh();
                break;
            // Blocked while booked. During a ride the route is cleared but the centre marker stays
            // off.
            case R.id.iv_my_position:
                if (isBook()) {
                    toast("请先取消预约");
                    return;
                }
                if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        if (!isRiding) {
                            addMarkersToMap();
                        }
                    }
                    moveToMyPosition();
                    cancelRoute();
                }
                break;
            case R.id.iv_gift:
                gotoGift();
                break;
            case R.id.iv_service:
                if (checkLogin()) {
                    dialog.show();
                } else {
                    toast("请登录后再试");
                }
                break;
            case R.id.tv_riding_close_account:
                bluetoothClose();
                break;
            // The bike is found as the on-screen marker at the route's target. A match fills the
            // reserve card with the address and bike number, then asks for confirmation.
            case R.id.btn_reserve:
                if (mWalkRouteResult != null) {
                    LatLonPoint targetPos = mWalkRouteResult.getTargetPos();
                    LatLonPoint startPos = mWalkRouteResult.getStartPos();
                    if (mAmap != null) {
                        String tag = getReserveMarkerNo(targetPos);
                        if (!TextUtils.isEmpty(tag)) {
                            if (address != null) {
                                reserveAddress.setText(address);
                            }
                            reserveBike.setText(tag);
                            reserveBike(tag, startPos, targetPos);
                        }
                    }
                }
                break;
            // A new dialog each tap. Confirming cancels the booking without finishing the
            // activity.
            case R.id.btn_cancel_book:
                mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
                        "取消预定", "每天可预约3次，确认取消么？", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        if (view.getId() == R.id.btn_confirmd) {
                            cancelBook();
                        }

                    }
                });
                mDialog.show();
                break;
            // The search screen needs a city code. If none is known and the network is up, a
            // single locate runs and the search opens only if it returns a non-empty code.
            case R.id.iv_search:
                if (!TextUtils.isEmpty(MainActivity.cityCode)) {
                    if (MyHandler.can_go && handler != null) {
                        handler.sendEmptyMessage(MyHandler.GOTO_SERCH);
                    }
                } else {
                    if (NetUtil.isNetConnected(getActivity())) {
                        MainActivity.locate(new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                MainActivity.cityCode = aMapLocation.getCityCode();
                                if (TextUtils.isEmpty(MainActivity.cityCode)) {
                                    MainActivity.cityCode = null;
                                } else {
                                    if (MyHandler.can_go && handler != null) {
                                        handler.sendEmptyMessage(MyHandler.GOTO_SERCH);
                                    }
                                }
                            }
                        }, getActivity(), true);

                    } else {
                        toast(getString(R.string.error_not_network));
                    }
                }
                break;
            // The my-centre and explain buttons are matched by id here because they are not among
            // the switch constants.
            default:
                if (view.getId() == mIvMy.getId() || view.getId() == buttonExplain.getId()) {
                    startActivity(new Intent(getActivity(), MyCenterActivity_.class));
                }
        }
    }

    /**
     * Checks the ride state first. checkRideState calls checkCanUse only when the server reports
     * no ride.
     */
    private void checkAndGo() {
        checkRideState(CHECK_FOR_UNLOCK);
    }

    /**
     * Needs login, a running ride, both numbers and Bluetooth on before getMac starts the
     * close-account flow. A missing adapter or Bluetooth off each get a toast. If none of the
     * branches match, for example when not riding with both numbers set, the tap does nothing.
     */
    private void bluetoothClose() {
        if (checkLogin() && isRiding && !TextUtils.isEmpty(bikeNumber) && !TextUtils.isEmpty(orderNumber)
                && BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            getMac();
        } else if (BluetoothAdapter.getDefaultAdapter() == null) {
            toast("您的手机不支持蓝牙，无法通过蓝牙结算");
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            toast("请先打开蓝牙，进行蓝牙结算");
        } else if (bikeNumber == null || orderNumber == null) {
            toast("暂无法获取您的订单信息");
        }


    }


    /**
     * Asks the server for the user's state and routes the scan tap from it. State "1" sends the
     * user by refund type to identity, refund or deposit. State "2" sends the user to identity
     * verification. State "3" with a balance of at least 0 goes on to scanning. The loading dialog
     * closes on every answer, and also when user id, delegate or token is missing.
     */
    private void checkCanUse() {
        String userId = userPreferences.userId().getOr(null);
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        String accessToken = userPreferences.accessToken().get();

        if (userId != null && uiDelegate != null && accessToken != null) {
            apiHelper.getUserStatus(userId, uiDelegate, "", new ApiCallback<UserStatusModel>() {
                @Override
                protected void onApiCallback(HttpResponse httpResponse, UserStatusModel userStatusModel) {
                    if (customAlertDialog != null) {
                        customAlertDialog.dismiss();
                    }
                    if (httpResponse.isSuccessful()) {
                        if (userStatusModel == null) {
                            return;
                        }
                        if (userStatusModel.code.equals(Config.API_CODE_OK)) {
                            String state = userStatusModel.getData().getR1_Status();
                            String refundType = userStatusModel.getData().getR2_RefundType();
                            // The cache changes only when the state differs. refund_type is kept
                            // only with state "1", and needDeposit reads both.
                            if (!state.equals(mAcache.getAsString(remote_balance_status + ""))) {
                                mAcache.put(remote_balance_status + "", state);
                                if ("1".equals(state)) {
                                    mAcache.put("refund_type", refundType);
                                } else {
                                    mAcache.remove("refund_type");
                                }
                            }
                            if ("1".equals(state)) {
                                if ("1".equals(refundType)) {
                                    toast("请完成押金认证");
                                    goToMemberIdentify();
                                } else if ("2".equals(refundType)) {
                                    toast(R.string.refounding);
                                    startActivity(new Intent(getActivity(), RefundActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                } else if ("3".equals(refundType)) {
                                    toast(getString(R.string.already_refund));
                                    goToDeposit();
                                } else {
                                    goToMemberIdentify();
                                }
                            } else if ("2".equals(state)) {
                                toast(R.string.no_veriyfy);
                                startActivity(new Intent(getAppActivity(), IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else if ("3".equals(state)) {
                                String remoteBalance = userStatusModel.getData().getR3_Balance();
                                // Example: balance "-2.5" opens recharge, while "0" or "3.2" goes
                                // on to scanning.
                                if (Float.parseFloat(remoteBalance) >= 0) {
                                    // A live booking is cancelled before scanning. exist() is true
                                    // only while the cancel dialog of the back key is open, and then
                                    // the cancel also finishes the activity.
                                    if (isBook()) {
                                        cancelBook(exist());
                                    }
                                    if (LAYOUT_RESERVE.equals(ridingLayout.getTag()) && (ridingLayout.getVisibility() == View.VISIBLE)) {
                                        Log.e("mTag", logPath + "mLayReserve visible");
                                        ridingLayout.setVisibility(View.GONE);
                                    }
                                    goToScan();
                                } else {
                                    toast(getString(R.string.no_enouth_money));
                                    Intent intentWallet = new Intent(getActivity(), RechargeActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intentWallet.putExtra(RechargeShowFragment.keyPayType, RechargeActivity.TYPE_RECHARGE);
                                    intentWallet.putExtra(RechargeActivity.TITLE_TEXT, getString(R.string.recharge_title));
                                    startActivity(intentWallet);
                                }
                            } else {
                                toast("userState=" + state);
                            }
                        } else {
                            toast(userStatusModel.codeMsg);
                        }
                    }
                }
            });
        } else {
            if (customAlertDialog != null) {
                customAlertDialog.dismiss();
            }
        }
    }


    /**
     * Gives cancelBook the back-key flag. It is true only while that cancel dialog is open.
     */
    private boolean exist() {
        return isExist;
    }


    /**
     * Built on first use and reused afterwards. Confirming cancels the booking and, if opened from
     * the back key, finishes the activity.
     */
    private void showCancelDialog() {
        if (mDialog == null) {
            mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
                    "取消预定", "每天可预约3次，确认取消么？", new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View view) {
                    if (view.getId() == R.id.btn_confirmd) {
                        cancelBook(exist());
                    }

                }
            });
        }
        // The back key's isExist lasts as long as this dialog: once it is declined, a later
        // cancel (on scanning) keeps the activity.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isExist = false;
            }
        });
        mDialog.show();
    }

    /**
     * The result comes back to onActivityResult under requestUnlock. The "source" extra marks that
     * the scan started from this screen.
     */
    private void goToScan() {
        startActivityForResult(new Intent(getActivity(), MipcaCaptureActivity.class).putExtra("source","main"), requestUnlock);
    }

    /**
     * removeOnto adds SINGLE_TOP so an already-open login screen is reused.
     */
    private void goToLogin(boolean removeOnto) {
        Intent intent = new Intent(getAppActivity(), LoginActivity_.class);
        if (removeOnto) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }

    /**
     * 获取预定自行车编号
     */
    private String getReserveMarkerNo(LatLonPoint targetPos) {
        List<Marker> markers = mAmap.getMapScreenMarkers();
        if (markers == null || markers.size() == 0) {
            return null;
        }
        for (Marker marker : markers) {
            DecimalFormat df = new DecimalFormat("#.000000");
            String formatlat = df.format(marker.getPosition().latitude);
            String formatlng = df.format(marker.getPosition().longitude);
            if (Double.valueOf(formatlat) == targetPos.getLatitude()
                    && Double.valueOf(formatlng) == targetPos.getLongitude()) {
                return marker.getTitle();
            }
        }
        return null;
    }

    private void reserveBike(String tag, LatLonPoint start, LatLonPoint target) {
        // A dialog is built for each reservation, so it reserves the bike tapped last.
            customDialogReserveLimit = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
                    "提示信息", getString(R.string.reserve_limit), new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View view) {

                    switch (view.getId()) {
                        case R.id.btn_canceld:
                            customDialogReserveLimit.dismiss();
                            break;
                        case R.id.btn_confirmd:
                            String userId = userPreferences.userId().get();
                            String token = userPreferences.accessToken().getOr(null);
                            // Without user id, bike number or token, the confirm tap does nothing
                            // and the dialog stays open.
                            if (userId == null || tag == null) {
                                return;
                            }
                            if (token == null) {
                                return;
                            }
                            apiHelper.reserveBike(userId, tag, getHttpUIDelegate(), "预约中", new ApiCallback<ReserveModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse httpResponse, ReserveModel reserveModel) {
                                    super.onApiCallback(httpResponse, reserveModel);
                                    if (httpResponse.isSuccessful()) {
                                        if (reserveModel == null) {
                                            return;
                                        }
                                        if (reserveModel.code.equals(Config.API_CODE_OK)) {
                                            // The server gives the expiry in seconds. It is cached
                                            // in milliseconds in a BookRoute with the route ends,
                                            // and the countdown runs for expiry minus now. For
                                            // example, 1,000,900 s against a clock of
                                            // 1,000,000,000 ms gives 900,000 ms.
                                            Long timeStamp = reserveModel.getData().getR1_Timestamp();// 秒
                                            mAcache.put("book_flag", new BookRoute(tag, start.getLatitude(),
                                                    start.getLongitude(), target.getLatitude(), target.getLongitude(), timeStamp*1000));
                                            reservingCountdownView.start(timeStamp * 1000 - System.currentTimeMillis());
                                            reservingBikeNo.setText(getString(R.string.reserving_bike_no).replace("*", tag));
                                            showReserving(true);
                                        } else {
                                            toast(reserveModel.codeMsg);
                                        }
                                    }
                                }
                            });
                            break;
                    }
                }
            });
        customDialogReserveLimit.show();
    }

    /**
     * The listener gets fixes through onLocationGet. onResume and onPause start and stop the task.
     */
    private void initLocation() {
        mLocationTask = new LocationTask(getActivity());
        mLocationTask.setOnLocationGetListener(this);
    }

    /**
     * Slides the ride card out when it carries the reserve tag and is visible. Nothing else
     * changes.
     */
    private void cancelRoute() {
        if (LAYOUT_RESERVE.equals(ridingLayout.getTag())) {
            if (ridingLayout.getVisibility() == View.VISIBLE) {
                popDismiss();
            }
        }
    }

    private void cancelBook() {
        cancelBook(false);
    }

    /**
     * 取消预定
     */
    private void cancelBook(final boolean isExist) {
        String userId = userPreferences.userId().get();
        apiHelper.cancelBook(userId, getHttpUIDelegate(), "加载中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel baseDTOModel) {
                super.onApiCallback(httpResponse, baseDTOModel);
                if (isExist) {
                    if (getActivity() != null) {
                        reservingCountdownView.stop();
                        mAcache.remove("book_flag");
                        getActivity().finish();
                    }
                    return;
                }
                if (httpResponse.isSuccessful()) {
                    if (baseDTOModel == null) {
                        return;
                    }
                    if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                        reservingCountdownView.stop();
                        mAcache.remove("book_flag");
                        showReserving(false);
                        showReserve(false);
                        if (mAmap != null) {
                            if (mWalkRouteResult != null) {
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                isreserving = false;
                                // The centre marker is taken from an on-screen marker titled START
                                // when one exists. onWalkRouteSearched removed the one created by
                                // addMarkersToMap.
                                List<Marker> markers = mAmap.getMapScreenMarkers();
                                for (Marker marker : markers) {
                                    if (START.equals(marker.getTitle())) {
                                        mPositionMark = marker;
                                    }
                                }
                            }
                            if (getActivity() != null) {
                                moveToMyPosition();
                                cancelRoute();
                            }

                        }
                    } else {
                        toast(baseDTOModel.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * The comparison reads as (visible) != reserving, so the view changes only when it differs
     * from the wanted state. Showing the reserving card also hides the reserve card.
     */
    void showReserving(boolean reserving) {
        if (reservingLayout.getVisibility() == View.VISIBLE != reserving) {
           reservingLayout.setVisibility(reserving ? View.VISIBLE : View.GONE);
        }
        if (reserving && reserveLayout.getVisibility() == View.VISIBLE) {
            reserveLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Same pattern for the reserve card. When showing, the reserving card is set to GONE only if
     * it is not VISIBLE.
     */
    void showReserve(boolean reserve) {
        Log.i(TAG, "showReserve: "+reserve);

        if (reserveLayout.getVisibility() == View.VISIBLE != reserve) {
            reserveLayout.setVisibility(reserve ? View.VISIBLE : View.GONE);
        }
        if (reserve && reservingLayout.getVisibility() != View.VISIBLE) {
            reservingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationGet(PositionEntity positionEntity) {
        if (getActivity() == null) {
            Log.w(TAG, "onLocationGet: getActivity()==null");
            return;
        }
        // The raw address goes to the reserve card first. The stored address then falls back to
        // the unknown-address string when empty.
        address = positionEntity.address;
        if (reserveAddress != null) {
            reserveAddress.setText(address);
        }
        myPosition = new LatLng(positionEntity.latitue, positionEntity.longitude);
        address = TextUtils.isEmpty(positionEntity.address) ? getString(R.string.reserve_unknown_address) : positionEntity.address;
        if (mRideMarker == null) {
            addRidingMarker(myPosition);
            mRideMarker.setVisible(false);
        }
        if (isRiding) {// 骑行中
            moveToMyPosition();
            mRideMarker.setPosition(myPosition);
            mRideMarker.setVisible(true);
            if (mPositionMark != null && mPositionMark.isVisible()) {
                mPositionMark.setVisible(false);
            }
        } else {
            // A walking route shown has no center marker (onWalkRouteSearched removed it).
            if (mPositionMark != null && !mPositionMark.isVisible()) {
                mPositionMark.setVisible(true);
            }
            // The first fix creates the location marker and hands it to the sensor helper. With a
            // booking it stops there, keeping the booked route on screen.
            if (!mFirst) {
                mFirst = true;
                addMarker(myPosition);
                mSensorHelper.setCurrentMarker(mLocMarker);
                if (isBook()) {
                    return;
                }
                if (!isGetingBike) {
                    getNearbyBike(myPosition);
                }
            } else {
                if (mLocMarker != null) {
                    mLocMarker.setPosition(myPosition);
                    moveToMyPosition();
                }
                // Later fixes reload bikes around the user each time, unless a request is in
                // flight.
                if (!isGetingBike) {
                    getNearbyBike(myPosition);
                }
            }
        }
    }


    public boolean isBook() {
        return isBook(mAcache, logPath);
    }


    /**
     * Reads the expiry from book_flag in any of its cached forms. A BookRoute holds milliseconds,
     * and a String is parsed as milliseconds with an unparsable value counting as 0. ReserveModel
     * and CheckReserveModel hold seconds and are multiplied by 1000. Anything else, or nothing, is
     * 0. A booking counts as active while expiry > now, so a stored "90000" at now 60000 is
     * active.
     */
    public static boolean isBook(ACache mAcache, String logPath) {
        Object o = mAcache.getAsObject("book_flag");
        long now = System.currentTimeMillis();
        long time;
        if (o != null) {
            if (o instanceof BookRoute) {
                BookRoute book = (BookRoute) o;
                time = book.getTimeStamp();
            } else if (o instanceof String) {
                try {
                    time = Long.parseLong((String) o);
                } catch (NumberFormatException e) {
                    time = 0;
                }
            } else if (o instanceof ReserveModel) {
                ReserveModel book = (ReserveModel) o;
                time = book.getData().getR1_Timestamp();
                // 服务端时间戳为秒
                time = time * 1000;
            } else if (o instanceof CheckReserveModel) {
                CheckReserveModel book = (CheckReserveModel) o;
                time = book.getData().getR4_Timestamp();
                time = time * 1000;
            } else {
                time = 0;
            }
        } else {
            time = 0;
        }
        return time > now;
    }

    /**
     * Asks the server for a live booking and draws its route when it has not expired. It returns
     * without a request when user id or UI delegate is missing.
     */
    private void checkBook(final String bookNo) {
        final String cache = mAcache.getAsString("book_flag");
        if (cache != null) {
            Object o = cache;
            if (o instanceof CheckReserveModel) {
                CheckReserveModel book = (CheckReserveModel) o;
                showBookRoute(book, bookNo);
                Log.e("mtag", logPath + "! o instanceof BookRoute");
            }
        }
        String userId = userPreferences.userId().get();
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        if (userId == null || uiDelegate == null) {
            return;
        }
        apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, CheckReserveModel checkReserveModel) {
                super.onApiCallback(httpResponse, checkReserveModel);
                if (httpResponse.isSuccessful()) {
                    if (checkReserveModel == null) {
                        return;
                    }
                    if (checkReserveModel.code.equals(Config.API_CODE_OK)) {
                        Long time = checkReserveModel.getData().getR4_Timestamp();
                        // Only an unexpired booking is cached, as its expiry in milliseconds. An
                        // expired one or an error code just restores the center marker.
                        if (time * 1000 > System.currentTimeMillis()) {
                            mAcache.put("book_flag", String.valueOf(time * 1000));
                            showBookRoute(checkReserveModel, checkReserveModel.getData().getR1_BikeNo());
                        } else {
                            addMarkersToMap();
                        }
                    } else {
                        addMarkersToMap();
                    }
                }

            }
        });
    }

    /**
     * 显示预约路线
     */
    private void showBookRoute(CheckReserveModel checkReserveModel, String bookNo) {
        // Acts only on an unexpired booking. It geocodes the bike's spot for the address, replaces
        // any old route, and searches a walking route from mStartPosition, which is skipped while
        // that is null. It then hides the ride card, shows the bike number and starts the
        // countdown.
        Long time = checkReserveModel.getData().getR4_Timestamp();// 秒
        if (time * 1000 > System.currentTimeMillis()) {
            mEndPosition = new LatLng(Double.parseDouble(checkReserveModel.getData().getR2_Latitude()),
                    Double.parseDouble(checkReserveModel.getData().getR3_Longitude()));
            mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
            }
            searchWalkResult();
            if (ridingLayout.getVisibility() == View.VISIBLE) {
                ridingLayout.setVisibility(View.GONE);
            }
            if (reservingBikeNo != null && bookNo != null) {
                reservingBikeNo.setText(getString(R.string.reserving_bike_no).replace("*", bookNo));
            }
            if (address != null) {
                reserveAddress.setText(address);
            }
            reservingCountdownView.start(time * 1000 - System.currentTimeMillis());
            showReserving(true);
        }
    }

    /**
     * Draws the nearby circle once at twice the radius. With RADIUS 1000 the circle spans 2000 m
     * around the point. A null point draws nothing.
     */
    private void addCircle(LatLng point, double radius) {
        if (point == null) {
            return;
        }
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(point);
        options.radius(2 * radius);
        mCircle = mAmap.addCircle(options);
    }


    /**
     * Created once. The centre anchor puts the icon's middle on the fix, and the marker takes no
     * taps.
     */
    private void addMarker(LatLng position) {
        if (mLocMarker != null) {
            return;
        }
        Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        options.title(LOCATION_MARKER_FLAG);
        options.anchor(0.5f, 0.5f);
        options.position(position);
        mLocMarker = mAmap.addMarker(options);
        mLocMarker.setInfoWindowEnable(false);
        mLocMarker.setClickable(false);
    }


    /**
     * Bottom-centre anchor like the bike icons. It is hidden until a ride starts and takes no
     * taps.
     */
    private void addRidingMarker(LatLng position) {
        BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.py_bicycle_icon);
        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        options.title(LOCATION_MARKER_FLAG);
        options.anchor(0.5f, 1);
        options.position(position);
        mRideMarker = mAmap.addMarker(options);
        mRideMarker.setInfoWindowEnable(false);
        mRideMarker.setClickable(false);

    }

    /**
     * Reuses the stored loading dialog, including one made by the scan tap. hideDialog closes
     * whichever is stored.
     */
    public void showDialog() {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(getActivity(), "加载中");
        }
        customAlertDialog.show();
    }

    public void hideDialog() {
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
    }

    /**
     * Shows the reserve card with base time and price, then slides it down from one card height
     * above over 1000 ms. setFillAfter keeps the final position.
     */
    public void popShow() {
        showReserve(true);
        reservingBaseTime.setText(getString(R.string.base_time));
        reserveBasePrice.setText(getString(R.string.price));
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -DisplayUtil.dip2px(getActivity(), reserveLayout.getHeight()), 0);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        reserveLayout.startAnimation(translateAnimation);
    }


    /**
     * Slides the ride card up by its height over 1000 ms. The listener sets it to GONE when the
     * animation ends.
     */
    public void popDismiss() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -(DisplayUtil.dip2px(getActivity(), ridingLayout.getHeight())));
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        ridingLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ridingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Skipped while canmove is false or before the first fix. Tilt and bearing are reset to 0.
     */
    private void moveToMyPosition(int zoom) {
        if (!canmove) {
            return;
        }
        if (myPosition != null) {
            CameraPosition position = new CameraPosition(myPosition, zoom, 0, 0);
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    private void moveToMyPosition() {
        moveToMyPosition(ZOOM);
    }

    /**
     * Locks moveToMyPosition for 3000 ms before animating to mStartPosition. A fix arriving at +1
     * s then leaves the camera on the chosen place.
     */
    private void moveToStartPosition(int zoom) {
        canmove = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canmove = true;
            }
        }, 3000);
        if (mStartPosition != null) {
            CameraPosition position = new CameraPosition(mStartPosition, zoom, 0, 0);
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    private void moveToStartPosition() {
        moveToStartPosition(ZOOM);
    }

    /**
     * Logged in means a non-empty access token is stored.
     */
    public boolean checkLogin() {
        String accessToken = userPreferences.accessToken().get();
        return !TextUtils.isEmpty(accessToken);
    }

    @Override
    public void onRegecodeGet(PositionEntity positionEntity) {
        if (mEndPosition != null && positionEntity.latitue == mEndPosition.latitude && positionEntity.longitude == mEndPosition.longitude) {
            if (!TextUtils.isEmpty(positionEntity.address)) {
                reserveAddress.setText(positionEntity.address);
            } else {
                reserveAddress.setText("未知位置");
            }
        }
    }

    /**
     * 获取电子围栏并添加到地图
     */
    void getGeofence() {
        apiHelper.getGeofence(userPreferences.userId().get(), getHttpUIDelegate(),
                getString(R.string.process_get_geofence), new ApiCallback<GeofenceModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, GeofenceModel geofenceModel) {
                super.onApiCallback(httpResponse, geofenceModel);
                if (httpResponse.isSuccessful() && geofenceModel != null) {
                    List<GeofenceModel.Data> data = geofenceModel.getData();
                    if (data != null) {
                        List<SignalPosition.Data> positions = new ArrayList<>();
                        positions.addAll(data);
                        if (parkingManager != null) {
                            parkingManager.addBikeOptiption(positions, mAmap);
                        }
                        if (circleManager != null) {
                            circleManager.addBikeOptiption(positions, mAmap);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMapLoaded() {
        if (checkLogin()) {
            getGeofence();
            String status = mAcache.getAsString("riding_status");
            if (!TextUtils.isEmpty(status)) {
                if (status.equals("1")) {// 骑行中
                    getLockStatus("unlocking_success");
                } else if (myPosition != null) {
                    getNearbyBike(myPosition);
                } else {
                    Log.e("mtag", logPath + "获取失败 position == null ");
                }
                return;
            }
            // A booking that checkBook or the server branch below cached is only its expiry
            // (a String): it is asked of the server again.
            Object cached = mAcache.getAsObject("book_flag");
            BookRoute book = cached instanceof BookRoute ? (BookRoute) cached : null;
            if (book != null) {
                if (book.getTimeStamp() > System.currentTimeMillis()) {
                    // Restores the booking from the cache: countdown from the stored expiry in ms,
                    // route ends, and a walking route search. The loading dialog stays until
                    // onWalkRouteSearched.
                    reservingCountdownView.start(book.getTimeStamp() - System.currentTimeMillis());
                    mStartPosition = new LatLng(book.getmStartlatitue(), book.getmStartlongitude());
                    mEndPosition = new LatLng(book.getmTargetlatitue(), book.getmTargetlongitude());
                    searchWalkResult();
                    showDialog();
                } else {
                    addMarkersToMap();
                }
                return;
            }
            String userId = userPreferences.userId().get();
            apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
                @Override
                protected void onApiCallback(HttpResponse httpResponse, CheckReserveModel checkReserveModel) {
                    super.onApiCallback(httpResponse, checkReserveModel);
                    if (httpResponse.isSuccessful()) {
                        if (checkReserveModel == null) {
                            return;
                        }
                        if (checkReserveModel.code.equals(Config.API_CODE_OK)) {
                            Long time = checkReserveModel.getData().getR4_Timestamp();
                            if (time * 1000 > System.currentTimeMillis()) {
                                mAcache.put("book_flag", String.valueOf(time*1000));
                                showBookRoute(checkReserveModel, checkReserveModel.getData().getR1_BikeNo());
                            } else {
                                addMarkersToMap();
                            }
                        } else {
                            addMarkersToMap();
                        }
                    }

                }
            });
        } else {
            addMarkersToMap();
        }
    }

    /**
     * Needs both ends. Mode 0 asks for the default walking route, and the answer arrives in
     * onWalkRouteSearched.
     */
    public void searchWalkResult() {
        if (mStartPosition == null) {
            return;
        }
        if (mEndPosition == null) {
            return;
        }
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(mStartPosition.latitude,
                mStartPosition.longitude), new LatLonPoint(mEndPosition.latitude, mEndPosition.longitude));
        // 构造WalkRouteQuery对象
        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
        mRouteSearch.calculateWalkRouteAsyn(query);// 设置好query对象之后，会回调onWalkRouteSearched

    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (MyHandler.isRefresh && !MyHandler.showRefresh) {
            stopRefresh();
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (!isRiding) {
            addMarkersToMap();
        }
        float distance = 0;
        if (!isRoute && !isRiding) {
            if (mStartPosition != null) {
                distance = AMapUtils.calculateLineDistance(cameraPosition.target, mStartPosition);
            }
            mStartPosition = cameraPosition.target;
            if (distance > RADIUS * 0.3) {
                if (checkLogin() && distance > DISTANCE_MOVE) {
                    isCameraChange = true;
                    startRefresh();
                }
            } else if (firstChange) {
                isCameraChange = true;
                if (mStartPosition != null) {
                    if (!isGetingBike) {
                        getNearbyBike(mStartPosition);
                    }
                }
                firstChange = false;
            }
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mAmap != null) {
            if (isBook() || isRiding) {
                return true;
            }
            if (marker.equals(mPositionMark) || marker.equals(mLocMarker)) {
                return false;
            } else if (!TextUtils.isEmpty(marker.getSnippet())) {
                setDestination(marker.getSnippet());
            } else {
                hideDestination();
            }
            Object object = marker.getObject();
            if (object != null && object instanceof PriceModel.Data) {
                PriceModel.Data data = (PriceModel.Data) object;
                String price = data.getPrice();
                String basetime = data.getBasetime();
                ridingTime.setText(formatPrice(price));
                reservingBaseTime.setText(formatBaseTime(basetime));
                reserveBasePrice.setText(price);
                reserveBasePrice.append(getString(R.string.yuan));
            } else {
                String accessToken = userPreferences.accessToken().get();
                String userId = userPreferences.userId().get();
                HttpUIDelegate uiDelegate = getHttpUIDelegate();
                // A marker without a title carries no bike number, so reserving it later would
                // find nothing.
                if (marker.getTitle() == null) {
                    return true;
                }
                if (accessToken == null || userId == null) {
                    toast(getString(R.string.not_login));
                    goToLogin(true);
                    return true;
                } else if (uiDelegate == null) {
                    return true;
                }
            }
            // The route target is the marker's position. getReserveMarkerNo later finds the bike
            // again by comparing this point.
            mEndPosition = marker.getPosition();
            mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
            mRegeocodeTask.setOnLocationGetListener(this);
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
            }
            searchWalkResult();
            showDialog();
            return true;
        }
        return false;
    }

    /**
     * Throws on an empty snippet, and onMarkerClick calls it only with a non-empty one. A comma
     * list is joined with " | " through RideFinishActivity.getDes, for example "1,3" to two
     * labels. A single code is shown as it stands.
     */
    private void setDestination(String snippet) {
        if (TextUtils.isEmpty(snippet)) {
            throw new RuntimeException("snippet is null ");
        }
        if (snippet.contains(",")) {
            String[] split = snippet.split(",");
            String text = "";
            for (int i = 0; i < split.length; i++) {
                if (i != split.length - 1) {
                    text = text + RideFinishActivity.getDes(split[i]) + " | ";
                } else {
                    text = text + RideFinishActivity.getDes(split[i]);
                }
            }
            snippet = text;
        }
        tvDestination.setText(snippet);
        if (destinationLine.getVisibility() != View.VISIBLE) {
            destinationLine.setVisibility(View.VISIBLE);
        }
        if (destinationLayout.getVisibility() != View.VISIBLE) {
            destinationLayout.setVisibility(View.VISIBLE);
        }
    }

    void hideDestination() {
        if (destinationLine.getVisibility() == View.VISIBLE) {
            destinationLine.setVisibility(View.GONE);
        }
        if (destinationLayout.getVisibility() == View.VISIBLE) {
            destinationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Example: "5" gives "5元".
     */
    public static String formatPrice(String price) {
        return price + "元";
    }

    /**
     * Example: "30" gives "每30分钟" ("per 30 minutes").
     */
    public static String formatBaseTime(String baseTime) {
        return "每" + baseTime + "分钟";
    }

    /**
     * searchWalkResult is the only route query made, so the bus, drive and ride callbacks have
     * nothing to handle.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        if (mPositionMark != null) {
            mPositionMark.remove();
            mPositionMark = null;
        }
        Log.i(TAG, "onWalkRouteSearched: ");
        hideDialog();
        if (rCode == 1000) {// 正确返回
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mWalkRouteResult = result;
                    isRoute = true;
                    WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
                    int dis = (int) walkPath.getDistance();
                    int dur = (int) walkPath.getDuration();
                    String walkTime = AMapUtil.getFriendlyTime(dur);
                    String walkDistance = AMapUtil.getFriendlyLength(dis);

                    reserveWalkTime.setText(walkTime);
                    reserveWalkDistance.setText(walkDistance);

                    walkRouteOverlay = new WalkRouteOverlay(
                            getActivity(), mAmap, walkPath,
                            mWalkRouteResult.getStartPos(),
                            mWalkRouteResult.getTargetPos());
                    // The new overlay is cleared before drawing, so no earlier drawing of it
                    // remains.
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.zoomToSpan(mMapView.getHeight() * 2 / 5);
                    // A booking draws the route in booked mode with the reserving card. Otherwise
                    // the reserve card slides in to offer the booking.
                    if (isBook()) {
                        walkRouteOverlay.addToMap(true);
                        showReserving(true);
                    } else {
                        walkRouteOverlay.addToMap(false);
                        showReserving(false);
                        popShow();
                    }
                } else {
                    toast("路线规划失败");
                }
            } else {
                toast("路线规划失败");
            }
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
    }

    @Override
    public void onEnd(CountdownView countdownView) {
        toast("预约已自动取消");
        countdownView.stop();
        mAcache.remove("book_flag");
        showReserving(false);
        showReserve(false);
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                List<Marker> markers = mAmap.getMapScreenMarkers();
                for (Marker marker : markers) {
                    if (START.equals(marker.getTitle())) {
                        marker.remove();
                    }
                }
                addMarkersToMap();
            }
            moveToMyPosition();
            cancelRoute();
        }
    }

    /**
     * Only a refresh tap or a camera-triggered load shows the empty-area toast, and each flag is
     * used once. Loads from location fixes stay silent.
     */
    private void toastNoBike() {
        if (refreshClicked) {
            toast(getString(R.string.no_bike));
            refreshClicked = false;
        } else if (isCameraChange) {
            toast(getString(R.string.no_bike));
            isCameraChange = false;
        }
    }

    private void gotoGift() {
        startActivity(new Intent(getActivity(), MyWalletActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Callback for the close-account screen's result code, set in goClose.
     */
    private interface IRequestResult {
        void onResult(int resultCode);
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the search screen. On return, location is requested once, any pending bike
        // number is reset and MainActivity posts the chosen place.
        if (requestCode == 1) { // 重新定位
            mLocationTask.startSingleLocate();
            getBikeNo = null;
            ((MainActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == MyWalletActivity.PAY_DEPOSITE && resultCode == Activity.RESULT_OK) {
            if (needDeposit != null) {
                needDeposit.setVisibility(View.GONE);
            }
        } else if (requestCode == requestCloseAccountCode) {
            if (requestCloseAccountResult != null) {
                requestCloseAccountResult.onResult(resultCode);
            }
        } else if (requestCode == requestUnlock) {

            // Recorded so onResume skips the ride check for 2000 ms after returning.
            backFromScanTime = System.currentTimeMillis();
            // The manual-number screen reuses requestUnlock, so its result comes back through this
            // same branch.
            if (resultCode == MipcaCaptureActivity.resultNumberInput) {
                startActivityForResult(new Intent(getActivity(), InputNoActivity_.class)
                        .putExtra("source","main"), requestUnlock);
            } else if (resultCode == REQUEST_BLUETOOTH_LOCK) {
                final String url = data.getStringExtra("url");
                if (!TextUtils.isEmpty(url) && url.length() >= 10) {// 请求蓝牙启动锁
                    final String userId = userPreferences.userId().get();
                    // The bike number is taken from the last 10 characters of the scanned text. A
                    // 40-character url gives characters 30 to 39, and text shorter than 10
                    // characters only gets the bad-scan toast.
                    final String bikeNumber = url.substring(url.length() - 10, url.length());
                    if (TextUtils.isEmpty(userId)) {
                        toast(R.string.not_login);
                        return;
                    }
                    apiHelper.getMac(userId, bikeNumber, getHttpUIDelegate(), getString(R.string.process_gettng_info), new ApiCallback<MacModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, MacModel macModel) {
                            super.onApiCallback(httpResponse, macModel);
                            if (httpResponse.isSuccessful() && macModel != null) {
                                if (Config.API_CODE_OK.equals(macModel.code)) {
                                    goToUnlock(macModel.getData().isPureBlue(),
                                            bikeNumber, macModel.getData(), REQUEST_BLUETOOTH_LOCK);
                                } else {
                                    toast(macModel.codeMsg);
                                }
                            }

                        }
                    });
                } else {
                    toast(R.string.incorect_scan);
                }
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Not pure Bluetooth opens the locking screen with the bike number and MAC info, and pure
     * Bluetooth goes through BluetoothVersionCompatter. Either way the result returns under
     * requestCode.
     */
    public void goToUnlock(boolean isPureBlue, String url, MacModel.Data data, int requestCode) {
        if (!isPureBlue) {
            Intent intent = new Intent(getActivity(), LockingActivity_.class);
            intent.putExtra("url", url);
            intent.putExtra("mac_info", data);
            startActivityForResult(intent, requestCode);
        } else {
            BluetoothVersionCompatter.goToUnlock(url, data, getActivity(), requestCode);

        }
    }

    /**
     * Uses next -1, so no follow-up runs after the check.
     */
    private void checkRideState() {
        checkRideState(-1);
    }

    /**
     * Asks the server whether a ride runs and brings the cache in line. Status 0 marks the cache
     * "2" and, if the cache said "1", opens the finish screen and flags a bike reload. Status 1
     * switches to ride mode once, when the cache did not already say "1".
     */
    private void checkRideState(final int next) {
        isChecking = true;
        String userId = userPreferences.userId().get();
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        String accessToken = userPreferences.accessToken().get();
        if (userId == null || uiDelegate == null || accessToken == null) {
            return;
        }
        apiHelper.getRiding(userId, uiDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, RidingModel ridingModel) {
                super.onApiCallback(httpResponse, ridingModel);
                isChecking = false;
                // The loading dialog of a scan tap ends with the check, whatever it answers.
                if (customAlertDialog != null) {
                    if (customAlertDialog.isShowing()) {
                        customAlertDialog.dismiss();
                    }
                }
                if (httpResponse.isSuccessful()) {
                    if (ridingModel == null) {
                        return;
                    }
                    if (Config.API_CODE_OK.equals(ridingModel.code)) {
                        int rideStatus = ridingModel.getData().getR5_Status();// 骑行状态（0：无，1：有）
                        String cache = mAcache.getAsString("riding_status");
                        if (rideStatus == 0) {
                            if (!"2".equals(mAcache.getAsString("riding_status"))) {
                                if ("1".equals(cache)) {
                                    addMarkersToMap();
                                    mAcache.remove(Config.p2_LogId);
                                    rideFinished = true;
                                    startActivityForResult(new Intent(getActivity(),
                                            RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 3);
                                }
                                mAcache.put("riding_status", "2");
                            }
                            // Only the scan flow passes CHECK_FOR_UNLOCK. With no ride it goes on
                            // to the user-state check.
                            if (next == CHECK_FOR_UNLOCK) {
                                checkCanUse();
                            }
                        } else if (rideStatus == 1) {
                            if (!"1".equals(mAcache.getAsString("riding_status"))) {
                                isRiding = true;
                                bikeNumber = ridingModel.getData().getR6_BikeNo();
                                orderNumber = ridingModel.getData().getR7_LogId();
                                mAcache.put("riding_status", "1");
                                mAcache.put("denumber", ridingModel.getData().getR6_BikeNo());
                                showRiding(ridingModel.getData());
                                noticeMainRiding();
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Starts the close-account path. onMacGet receives the first action name.
     */
    private void getMac() {
        getMac(intents[0]);
    }

    /**
     * Action names compared in onMacGet: index 0 settles the ride, index 1 reconnects Bluetooth.
     */
    String[] intents = {"closeAccount", "connectBluetooth",};

    /**
     * Without a network it only shows a toast and still goes on. A missing token leads to login,
     * and a missing user id or bike number stops silently. isGettingMac lets a single request run
     * at a time, and the bike number is captured to match the answer to its ride.
     */
    private void getMac(final String intent) {
        if (!NetUtil.isNetConnected(getActivity())) {
            toast(R.string.error_not_network);
        }
        final String userId = userPreferences.userId().get();
        String accessToken = userPreferences.accessToken().get();
        if (TextUtils.isEmpty(accessToken)) {
            toast(R.string.not_login);
            goToLogin(true);
            return;
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(bikeNumber)) {
            return;
        }
        HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
        if (httpUIDelegate == null) {
            return;
        }
        if (!isGettingMac) {
            isGettingMac = true;
            final String bike = bikeNumber;
            apiHelper.getMac(userId, bikeNumber, httpUIDelegate, getString(R.string.getting_bike_info),
                    new ApiCallback<MacModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, MacModel macModel) {
                            super.onApiCallback(httpResponse, macModel);
                            isGettingMac = false;

                            if (httpResponse.isSuccessful()) {
                                if (macModel == null) {
                                    toast(R.string.error_service);
                                    return;
                                }
                                // An answer that comes after its ride ended is dropped.
                                if (!bike.equals(bikeNumber)) {
                                    return;
                                }
                                if (Config.API_CODE_OK.equals(macModel.code)) {
                                    onMacGet(macModel, userId, intent);
                                } else {
                                    toast(macModel.codeMsg);
                                }
                            } else {
                                if (!NetUtil.isNetConnected(getActivity())) {
                                    toast(R.string.error_not_network);
                                } else {
                                    toast(R.string.error_service);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Needs the amount, order number, MAC, bike number and a 16-byte key, and Bluetooth present
     * and on. The compat helper then starts the close-account screen under
     * requestCloseAccountCode, whose result returns through onActivityResult.
     */
    protected void goClose(String mac, byte[] key, String userId) {
        if (TextUtils.isEmpty(amount)) {
            return;
        }

        if (orderNumber != null && !TextUtils.isEmpty(mac)
                && !TextUtils.isEmpty(bikeNumber) && key.length == 16 && !TextUtils.isEmpty(amount)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                toast(R.string.not_support_bluetooth);
            } else if (!bluetoothAdapter.isEnabled()) {
                toast(R.string.bluetooth_not_open);
            } else {
                if (requestCloseAccountResult == null) {
                    requestCloseAccountResult = new IRequestResult() {

                        @Override
                        public void onResult(int resultCode) {
                        }
                    };
                }

                // 根据版本使用不同lib
                BluetoothVersionCompatter.goToCloseAccount(getActivity(), orderNumber, mac, bikeNumber, key, amount, userId, requestCloseAccountCode);

            }
        }
    }

    /**
     * The action name picks the use of the MAC and key. closeAccount settles through goClose.
     * connectBluetooth passes them to the host's requestConnect with the bike number under "0" and
     * the order number under "1".
     */
    protected void onMacGet(MacModel macModel, String userId, String intentString) {
        String mac = macModel.getData().getMacaddress();
        byte[] key = macModel.getData().getKey();
        if (intents[0].equals(intentString)) {
            goClose(mac, key, userId);
        } else if (intents[1].equals(intentString) && getActivity() != null && getActivity() instanceof IRequestConnect) {
            IRequestConnect requestConnect = (IRequestConnect) getActivity();
            Bundle bundle = new Bundle();
            bundle.putString("0", bikeNumber);
            bundle.putString("1", orderNumber);
            requestConnect.requestConnect(mac, key, bundle);
        }

    }


}
