/*
 * Runs the main screen: two fragment tabs, a picture carousel shown once per flag, and the
 * Bluetooth link to a ride's lock. After view injection, initUI sets up the UI, requests
 * permissions, and may fetch pictures and check ride state on the server. It then locates the city
 * once, registers one broadcast receiver and binds two Bluetooth services through a single
 * ServiceConnection. connectBluetooth decides whether to scan, connect, handshake or start
 * polling. The receiver decodes lock replies into a token, a battery level and a lock-closed
 * signal, and message 23 on MainHandler then ends the order through lockSucess. Lock data lives in
 * shared fields (mac, key, token, bikeNumber, orderId, bat, weak device and gatt references) and
 * in ACache keys, which onDestroy and checkRideState use to carry a ride across restarts.
 */
package com.obroro.baike.controller.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.bugly.beta.Beta;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.baike.App;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseFragmentActivity;
import com.obroro.baike.common.quickadapter.ViewPagerAdapter;
import com.obroro.baike.controller.bluetooth.BluetoothHelper;
import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.obroro.baike.controller.bluetooth.SampleGattAttributes;
import com.obroro.baike.controller.lock.IRequestConnect;
import com.obroro.baike.controller.lock.LockBlueActivity;
import com.obroro.baike.controller.lock.LockingActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.GetPicModel;
import com.obroro.baike.model.Pics;
import com.obroro.baike.model.PositionItem;
import com.obroro.baike.model.RidingModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.HexUtils;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.MyFragmentTabHost;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import quasato.yuxi.com.bluelab.interfaces.IServiceCallBack;
import quasato.yuxi.com.bluelab.services.BluetoothService;
import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import quasato.yuxi.com.bluelab.utils.quote.EncryptUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRequestConnect so a caller can hand over mac, key and order data and ask for a lock
 * connection. isConnected reports only whether that data is present, not whether a link is up.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements IRequestConnect {


    /**
     * Request code for the batch permission request in getPersimmions; onRequestPermissionsResult
     * uses it to check the camera result.
     */
    public static final int SDK_PERMISSION_REQUEST = 127;
    /**
     * Request code for the location request in haveLocationPermission; its grant resumes a pending
     * connectBluetooth.
     */
    public static final int REQUEST_LOCATION_PERMISSION=128;
    boolean bindService = false;
    /**
     * Written by the one-shot location callback in initUI; an empty city code is stored as null,
     * so readers only need a null check.
     */
    public static String cityCode;
    /**
     * While false, the broadcast receiver drops every intent. Within this class only onResume
     * writes it, always setting it to true.
     */
    public static boolean receiveInfo = true;
    /**
     * Prefix joined to several log messages so their origin can be seen in the log.
     */
    private String logPath = "    MainActivity";
    @ViewById(R.id.layout_tab_host)
    LinearLayout mLayTabHost;
    private MyFragmentTabHost mTabHost;
    // 设置tab标签
    private View indicator;
    private UserPreferences userPreferences;
    //将指示条原点依次存入数据
    private ImageView[] dots;
    //ll存放圆点
    LinearLayout ll;
    //当前索引位置
    private int currentIndex;
    private ViewPager viewPager;
    private boolean isShowPics = true;

    /**
     * Runs after the layout views are injected. mACache and userPreferences are assigned first
     * because checkLogin, the showpic gate, the handler cases and the receiver all read them.
     */
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userPreferences = new UserPreferences(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowInfo windowInfo = new WindowInfo(this);
            int height = windowInfo.getHeight();
            MainStatusUtil.setImmerseTitleBar(this, findViewById(R.id.layout_first), true,
                    height);
        }
        initTabHost();
        TAG = this.getClass().getSimpleName();
        // The handler must exist before the services are bound, because onServiceConnected passes
        // it to CheckLockStatusThread.getInstance. setActivity must follow at once, since every
        // handler case dereferences mActivity.
        handler = new MainActivity.MainHandler();
        handler.setActivity(this);
        getPersimmions();
        Beta.checkUpgrade(false, false);
        //预先初始化viewpage
        initViewPager();
        //开启推荐图展示
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Pictures load only when the cache holds exactly "true". Writing "false" afterwards
            // limits this to one showing, and onBackPressed deletes the key. The ride-state check
            // is nested here, so it also runs only on that one occasion, and only when logged in.
            if ("true".equals(mACache.getAsString("showpic"))) {
                getPics();
                mACache.put("showpic", "false");
                //检测行程
                if (checkLogin()) {
                    checkRideState();
                }
            }
        }
        // One high-accuracy fix with the location cache allowed; the callback keeps only the city
        // code.
        MainActivity.locate(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                cityCode = aMapLocation.getCityCode();
                if (TextUtils.isEmpty(cityCode)) {
                    cityCode = null;
                    Log.d("mTag", logPath + "cityCode isEmpty ");
                }
            }
        }, this, true);

        //蓝牙
        definReceiver();
        //        注册事件监听等
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfaces.INTENT_ON_SEND_ORDER");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesINFO");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesBYTE");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesERROR");
        intentFilter.addAction("com.nokelock..ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nokelock..ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nokelock..ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.obroro.baike.controller.bluetooth.ACTION_BLE_REAL_DATA");
        // definReceiver must run before this registration, because broadcastReceiver is null until
        // it does.
        registerReceiver(broadcastReceiver, intentFilter);

        //启动服务
        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        // Both services share one ServiceConnection; onServiceConnected tells them apart by the
        // binder's class and fills bluetoothService or bluetoothLeService.
        bindService(gattServiceIntent, connection, BIND_AUTO_CREATE);
        Intent gattLeServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattLeServiceIntent, connection, BIND_AUTO_CREATE);
        mACache.put("letter", "李明");
        Log.d(TAG, "initUI: 名字 : " + mACache.getAsString("letter"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            StatusUtil.statusBarImmersive(this, true);
        }
    }

    /**
     * Called by EventBus on the main thread with string events. A finished ride wipes all lock
     * data and stops polling. "unlocking_success", posted by updateOrder and checkRideState, keeps
     * a weak reference to the LE service's current device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void evenBusString(String action) {
        if (CamelBikeFragment.RIDE_FINISH.equals(action)) {
            clearBikeInfo();
            stopCheck();
        } else if ("unlocking_success".equals(action)) {
            if (bluetoothLeService != null && bluetoothLeService.getDevice() != null) {
                saveDevice(bluetoothLeService);
            }
        }
    }

    /**
     * The device is held weakly, so it may be collected; every reader checks get() for null before
     * using it.
     */
    void saveDevice(BluetoothLeService bluetoothLeService) {
        deviceWeakReference = new WeakReference<>(bluetoothLeService.getDevice());
    }

    /**
     * Forgets the lock in memory and in ACache and closes both services. The cache checks before
     * each remove are only presence tests; a missing key is simply skipped.
     */
    public void clearBikeInfo() {
        if (deviceWeakReference != null) {
            deviceWeakReference.clear();
            deviceWeakReference = null;
        }
        key = null;
        mac = null;
        bikeNumber = null;
        orderId = null;
        if (bluetoothService != null) {
            bluetoothService.close();
        }
        if (bluetoothLeService != null) {
            bluetoothLeService.close();
        }
        if (mACache.getAsBinary("KEY") != null) {
            mACache.remove("KEY");
        }
        if (mACache.getAsString("MAC") != null) {
            mACache.remove("MAC");
        }
        if (mACache.getAsString(Config.p2_LogId) != null) {
            mACache.remove(Config.p2_LogId);
        }
        if (mACache.getAsString("denumber") != null) {
            mACache.remove("denumber");
        }
    }

    @Override
    public void onBackPressed() {
        // Removing "showpic" means no later start shows the carousel, because initUI needs the
        // value "true", until something stores it again.
        super.onBackPressed();
        // 清除标记位
        mACache.remove("showpic");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // EventBus registration here pairs with the unregister call in onDestroy.
        EventUtil.register(this);
    }

    /**
     * Builds the two tabs with custom indicator views. The click listeners replace the default tab
     * switching, so taps do nothing while the tab bar layout is hidden.
     */
    private void initTabHost() {
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // 设置fragmenttabhost
        indicator = getIndicatorView(getString(R.string.app_name), R.layout.camelbike_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("camelbike").setIndicator(indicator), CamelBikeFragment.class, null);
        indicator = getIndicatorView(getString(R.string.my_qfq), R.layout.mycamel_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("mycamel").setIndicator(indicator), MyCamelFragment.class, null);

        mTabHost.getTabWidget().getChildTabViewAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    mTabHost.setCurrentTab(0);
                }
            }
        });

        mTabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    mTabHost.setCurrentTab(1);
                }
            }
        });
    }

    // 新建indicator
    private View getIndicatorView(String name, int layoutid) {
        // Inflated without a parent; the layout must contain a TextView with id tabText, which
        // receives the tab label.
        View v = getLayoutInflater().inflate(layoutid, null);
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setText(name);
        return v;
    }

    @Override
    protected void onResume() {
        // Every resume re-enables the receiver and re-attaches the service callbacks. Both
        // services are null until binding completes, so an early resume can skip these steps.
        // Resetting connectTimes gives the RECONECT chain a fresh five attempts.
        super.onResume();
        receiveInfo = true;
        if (bluetoothLeService != null && !TextUtils.isEmpty(mac)) {
            onResume(bluetoothLeService);
        }
        if (bluetoothLeService != null) {
            bluetoothLeService.setUnlockFailed(bluetoothLeCallback);
        }
        if (bluetoothService != null) {
            bluetoothService.setServiceCallBack(bluetoothServiceCallback);
        }
        connectTimes = 0;
    }

    /**
     * An overload taking the LE service, not a lifecycle callback; it refreshes the saved device
     * reference when a lock mac is known.
     */
    protected void onResume(BluetoothLeService bluetoothLeService) {
        if (bluetoothLeService != null && bluetoothLeService.getDevice() != null) {
            saveDevice(bluetoothLeService);
        }
    }

    /**
     * The poller only exits at its next loop check. Nulling the field makes the next user obtain a
     * fresh instance, since getInstance replaces a stopped thread.
     */
    private void stopCheck() {
        if (lockStatusThread != null) {
            lockStatusThread.stopCheck();
            lockStatusThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: drop pending handler messages and null the handler so queued RECONECT or
        // polling messages cannot reach this activity, stop the poller, then unbind and
        // unregister. Those two calls can throw if never done, so their exceptions are swallowed.
        super.onDestroy();
        EventUtil.unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (lockStatusThread != null) {
            lockStatusThread.stopCheck();
            lockStatusThread = null;
        }
        try {
            if (connection != null) {
                unbindService(connection);
                connection = null;
            }
        } catch (RuntimeException e) {
        }
        // The LE service published through App is closed and unpublished here, so App never keeps
        // a service from this activity.
        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        if (bluetoothLeService != null) {
            bluetoothLeService.close();
            App.getInstance().setBluetoothLeService(null);
        }
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
        }
        // Persists the ride for the next start. "3" means the activity was closed mid-ride, and
        // the lock data is then saved as JSON under Config.lockInfoJson. "2" means no ride.
        // checkRideState reads both back.
        if (CamelBikeFragment.isRiding) {
            mACache.put("riding_status", "3");
            if (!TextUtils.isEmpty(orderId)) {
                mACache.put(Config.p2_LogId, orderId);
                JSONObject jsonObject = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(mac)) {
                        jsonObject.put("MAC", mac);
                    }
                    if (key != null) {

                        // The key bytes are stored as an int array; checkRideState reverses this
                        // with BluetoothUtil.fromIntArray on the stored string.
                        jsonObject.put("JSON_KEY", BluetoothUtil.toIntArray(key));
                    }
                    if (!TextUtils.isEmpty(bikeNumber)) {
                        jsonObject.put("denumber", bikeNumber);
                    }
                    mACache.put(Config.lockInfoJson, jsonObject);
                } catch (JSONException e) {
                    Log.w(TAG, "onDestroy: have error for save lock info");
                }
            }
        } else {
            mACache.put("riding_status", "2");
        }
    }

    /**
     * 检测实名认证
     */
    public boolean checkVerify() {
        if (!checkLogin()) {
            toast("请登录后再试");
            return false;
        }
        String verify = mACache.getAsString("0");
        String refund_type = mACache.getAsString("refund_type");
        if ("1".equals(verify)) {
            if ("1".equals(refund_type)) {
                toast("请完成押金认证");
                return false;
            } else if ("2".equals(refund_type)) {
                toast("请缴纳押金");
                return false;
            } else if ("3".equals(refund_type)) {
                toast("请缴纳押金");
                return false;
            }
        }
        return true;
    }

    /**
     * Logged in means only that the stored access token is non-empty; nothing checks it with the
     * server.
     */
    public boolean checkLogin() {
        String accesstoken = userPreferences.accessToken().get();
        return !TextUtils.isEmpty(accesstoken);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three results are handled. Request 1 with OK posts the picked PositionItem on EventBus
        // when it has an address. The enable-Bluetooth request (RequestBP) starts a RECONECT round
        // whatever the result. The lock screen's OK result loads the lock data and connects.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            PositionItem positionItem = (PositionItem) data.getSerializableExtra("item");
            if (positionItem == null) {
                return;
            }
            String address = positionItem.getAddress();
            if (TextUtils.isEmpty(address)) {
                return;
            }
            EventBus.getDefault().post(positionItem);
        } else if (requestCode == RequestBP) {
            handler.sendEmptyMessage(RECONECT);
        } else if (requestCode == CamelBikeFragment.REQUEST_BLUETOOTH_LOCK && resultCode == RESULT_OK) {
            if (data == null || !data.hasExtra(LockBlueActivity.keyLockInfo)) {
                // An OK result without lock data throws instead of connecting with partial state.
                throw new RuntimeException("error not result info for LockBlueActivity.RESULT_OK");
            }
            Bundle bundle = data.getBundleExtra(LockBlueActivity.keyLockInfo);
            getLockInfo(bundle);
            // Task 2 makes a completed connection and handshake end in the polling thread.
            taskAfterBluetoothConnected = 2;
            connectBluetooth();
        }
    }

    /**
     * Copies one lock's data out of the result bundle. bat defaults to -1, "battery unknown",
     * which makes the token reply ask for the battery before any task runs. Gatt and
     * characteristic are looked up by the token's string form only when bluetoothService is bound;
     * otherwise they keep their old values.
     */
    void getLockInfo(Bundle bundle) {
        key = bundle.getByteArray("KEY");
        mac = bundle.getString("MAC");
        bikeNumber = bundle.getString("denumber");
        orderId = bundle.getString(Config.p2_LogId);
        token = bundle.getByteArray(LockBlueActivity.keyToken);
        bat = bundle.getInt("bat", -1);
        BluetoothDevice device = bundle.getParcelable(LockBlueActivity.keyDevice);
        if (device != null) {
            deviceWeakReference = new WeakReference<BluetoothDevice>(device);
        } else {
            Log.w(TAG, "onActivityResult: BluetoothDevice is null");
            if (deviceWeakReference != null) {
                deviceWeakReference.clear();
                deviceWeakReference = null;
            }
        }
        if (bluetoothService != null) {
            BluetoothGatt gatt = bluetoothService.getGatt(BluetoothUtil.tokenToString(token));
            if (gatt == null) {
                Log.w(TAG, "onActivityResult: gatt is null ");
                if (gattWeakReference != null) {
                    gattWeakReference.clear();
                    gattWeakReference = null;
                }
            } else {
                gattWeakReference = new WeakReference<BluetoothGatt>(gatt);
            }
            BluetoothGattCharacteristic characteristics = bluetoothService
                    .getCharacteristic(
                            BluetoothUtil.tokenToString(token));
            if (characteristics == null) {
                Log.w(TAG, "onActivityResult: characteristic is null ");
                characteristic = null;
            }
            // The field ends up as whatever the service returned for this token, null included.
            characteristic = characteristics;
        }
    }

    // -1 无任务，1 获取锁状态，2 连接后检测锁状态
    protected int taskAfterLocationPermissionGet = -1;
    protected int taskAfterBluetoothEnabled = -1;
    protected int taskAfterBluetoothConnected = -1;

    /**
     * Drives the connection. Without a bound service it does nothing. Missing location permission
     * requests it, records task 1 and stops; onRequestPermissionsResult calls back in. A disabled
     * adapter triggers the enable dialog, whose result starts RECONECT. Otherwise the saved device
     * decides the next step: none, scan for mac; a different address, drop it and scan; the same
     * address, act on its connection state.
     */
    protected void connectBluetooth() {
        if (bluetoothService == null) {
            return;
        }
        boolean connect = true;
        if (haveLocationPermission(true)) {
            if (bluetoothService.isBluetoothEnabled()) {

                // With no live device object, a scan is only useful if a mac is known; an empty
                // mac leaves connect false and nothing starts.
                BluetoothDevice device = deviceWeakReference == null ? null : deviceWeakReference.get();
                if (device == null) {
                    if (TextUtils.isEmpty(mac)) {
                        connect = false;
                    }
                } else {
                    int status = bluetoothService.isConnected(device);
                    if (!TextUtils.isEmpty(mac)) {
                        if (!TextUtils.isEmpty(device.getAddress())) {
                            // A saved device with a different address than the current lock is
                            // stale. Both branches discard its gatt and temporary LE connection
                            // and drop the reference, and connect stays true, so the scan at the
                            // end looks for the new mac.
                            if (!mac.equals(device.getAddress())) {
                                Log.w(TAG, "connectBluetooth: device is not cleared");
                                if (status == BluetoothGatt.STATE_CONNECTED || status == BluetoothGatt.STATE_CONNECTING) {
                                    bluetoothService.clearGatt();
                                    if (bluetoothLeService != null) {
                                        bluetoothLeService.closeTempt();
                                    }
                                    deviceWeakReference.clear();
                                    deviceWeakReference = null;
                                } else {
                                    bluetoothService.clearGatt();
                                    if (bluetoothLeService != null) {
                                        bluetoothLeService.closeTempt();
                                    }
                                    deviceWeakReference.clear();
                                    deviceWeakReference = null;
                                }
                            } else {
                                // Same lock. While connecting, it only records task 2 and waits
                                // for the connection callbacks. A disconnected state keeps connect
                                // true and reconnects to this device directly, skipping the scan.
                                if (status == BluetoothGatt.STATE_CONNECTING || status == BluetoothGatt.STATE_CONNECTED) {
                                    if (status == BluetoothGatt.STATE_CONNECTING) {
                                        taskAfterBluetoothConnected = 2;
                                        connect = false;
                                    } else {
                                        // Connected but the gatt has been collected: the gatt is
                                        // cleared and connect stays true, so the device is
                                        // connected again from scratch.
                                        if (gattWeakReference == null || gattWeakReference.get() == null) {
                                            bluetoothService.clearGatt();
                                            if (bluetoothLeService != null) {
                                                bluetoothLeService.closeTempt();
                                            }
                                        } else {
                                            // The write characteristic is recovered from the live
                                            // gatt through the service and write UUIDs. A missing
                                            // service clears the gatt and reconnects. A found
                                            // service keeps the link even if the characteristic
                                            // comes back null.
                                            if (characteristic == null) {
                                                BluetoothGattService gattService = gattWeakReference.get()
                                                        .getService(bluetoothService.getServiceUuid());
                                                if (gattService == null) {
                                                    gattWeakReference.clear();
                                                    gattWeakReference = null;
                                                    bluetoothService.clearGatt();
                                                    Log.w(TAG, "connectBluetooth: gattWeakReference.getService return null " +
                                                            "when get characteristic");
                                                } else {
                                                    characteristic = gattService.getCharacteristic(bluetoothService
                                                            .getWriteUUid());
                                                    if (characteristic == null) {
                                                        Log.w(TAG, "connectBluetooth: gattService.getCharacteristic return " +
                                                                "null " +
                                                                "when get form gattWeakReference");
                                                    }
                                                    connect = false;
                                                }
                                            } else {
                                                connect = false;
                                            }

                                        }
                                        // The handshake needs a live gatt and a characteristic.
                                        // With no token yet, sendFirst starts it, and the token
                                        // reply continues the sequence. With a token and task 2,
                                        // polling starts immediately.
                                        if (gattWeakReference == null || gattWeakReference.get() == null || characteristic == null) {
                                        } else if (token == null) {
                                            BluetoothHelper.sendFirst(characteristic, gattWeakReference.get(), key);
                                            taskAfterBluetoothConnected = 2;
                                        } else {

                                            if (taskAfterBluetoothConnected == 2) {

                                                if (lockStatusThread == null) {
                                                    lockStatusThread = CheckLockStatusThread.getInstance(bluetoothService
                                                            .getManager(), handler);
                                                }
                                                lockStatusThread.setDevice(device);
                                                lockStatusThread.start();
                                            }
                                        }
                                    }
                                }
                                // Reached only for the matching device, so it connects without
                                // scanning and returns before the scan branch below.
                                if (connect) {
                                    startConnect(device);
                                }
                                return;
                            }
                        } else {
                            Log.w(TAG, "connectBluetooth: device have empty address");
                            throw new RuntimeException("device have empty address ");
                        }
                    } else {
                        Log.w(TAG, "connectBluetooth: mac is not set");
                        connect = false;
                    }

                }
                // Reached when there is no usable saved device and mac is set.
                if (connect) {
                    startScan();
                }
                return;
            } else {
                // taskAfterBluetoothEnabled records the pending request; the enable result itself
                // resumes through RECONECT in onActivityResult.
                enableBluetooth();
                taskAfterBluetoothEnabled = 1;
            }
        } else {
            taskAfterLocationPermissionGet = 1;
        }
    }

    /**
     * On Android 8.0 and later the device is built straight from mac without scanning;
     * getRemoteDevice throws for an address that is not a valid MAC string. Older versions scan,
     * and the service reports the match through findDevice, which calls onScanned.
     */
    protected void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothDevice device = bluetoothService.getAdapter().getRemoteDevice(mac);
            onScanned(device);
        } else {
            bluetoothService.startScan(mac);
        }
    }

    /**
     * Stores the found device, points an existing poller at it, and connects.
     */
    protected void onScanned(BluetoothDevice device) {
        deviceWeakReference = new WeakReference<BluetoothDevice>(device);
        if (lockStatusThread != null) {
            lockStatusThread.setDevice(device);
        }
        startConnect(device);
    }

    /**
     * Every connect sets task 2, so the later token reply continues into battery reading and then
     * polling.
     */
    protected void startConnect(BluetoothDevice device) {
        bluetoothService.startConnect(device);
        taskAfterBluetoothConnected = 2;
    }

    @Override
    public void requestConnect(String mac, byte[] key, Bundle bundle) {
        this.mac = mac;
        this.key = key;
        bikeNumber = bundle.getString("0");
        orderId = bundle.getString("1");
        bat = -1;
        if (TextUtils.isEmpty(bikeNumber) || TextUtils.isEmpty(orderId)) {
            throw new RuntimeException("info not complete");
        }
        taskAfterBluetoothConnected = 2;
        connectBluetooth();
    }

    @Override
    public void stopConnect() {
        finishBluetooth();
    }

    @Override
    public boolean isConnected() {
        // True when the lock data is complete; it does not reflect the GATT link state.
        return !TextUtils.isEmpty(mac) && key != null && orderId != null && bikeNumber != null;
    }

    protected boolean haveLocationPermission() {
        return haveLocationPermission(false);
    }

    /**
     * Before Android 6.0, permission is granted at install, so the result is always true. From 6.0
     * it returns false only when both coarse and fine location are denied. If asked, it requests
     * coarse location only, and the answer arrives in onRequestPermissionsResult under
     * REQUEST_LOCATION_PERMISSION.
     */
    protected boolean haveLocationPermission(boolean requestIfNeed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0起需动态申请权限
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(requestIfNeed) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void popShow(final View menuItem) {
        menuItem.setVisibility(View.VISIBLE);
        // Slides the view down into place over one second from an offset of -dip2px(view height).
        // fillAfter keeps the final position after the animation ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -DisplayUtil.dip2px(this, menuItem.getHeight()), 0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        menuItem.startAnimation(translateAnimation);
    }

    public void popDismiss(final View menuItem) {
        // The reverse slide. The listener sets the view to GONE when the animation ends, so it no
        // longer takes layout space.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0, -DisplayUtil.dip2px(this, menuItem.getHeight()));
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        menuItem.startAnimation(translateAnimation);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuItem.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            String tip = "";
        /***
         * 定位权限为必须权限，用户如果禁止，则每次进入都会申请
         */
            // 定位精确位置
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            //相机
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                tip += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }


            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                tip += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }


            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Only the first result is read, because only coarse location is requested under
                // this code. The pending task is cleared before retrying, and connectBluetooth
                // sets it again if permission is still missing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && taskAfterLocationPermissionGet != -1) {
                    taskAfterLocationPermissionGet = -1;
                    connectBluetooth();
                }
                break;
            case SDK_PERMISSION_REQUEST:
                // A denied camera is remembered as camera=false in the "userinfo" preferences,
                // where other code can read it.
                for (int i = 0; i < grantResults.length; i++) {
                    if (Manifest.permission.CAMERA.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Log.i("mTag", "onRequestPermissionsResult: camera result " + grantResults[i]);
                            getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putBoolean("camera", false).apply();
                            toast("照相机权限被拒绝");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Image views for the carousel; getPics only appends to this list, and the adapter receives
     * the whole list each time.
     */
    private List<View> webViewList = new ArrayList<>();
    private ViewPagerAdapter viewPagerAdapter = null;

    /*
     * 获取全国首页图片
     */
    public void getPics() {
        // The data field is JSON array text. The outer brackets are stripped, "},{" becomes "}&{"
        // and the text is split on '&', one object per piece. Example: "[{a},{b}]" becomes
        // "{a},{b}", then "{a}&{b}", then ["{a}", "{b}"], each parsed to Pics. A non-empty string
        // yields at least one piece, so initDots always has a picture.
        apiHelper.getPics(getHttpUIDelegate(), new ApiCallback<GetPicModel>() {
            @Override
            protected void onApiCallback(HttpResponse resp, GetPicModel data) {
                super.onApiCallback(resp, data);
                if (resp.isSuccessful()) {
                    if (data == null) {
                        return;
                    }
                    if (data.code.equals(Config.API_CODE_OK)) {
                        String picsJson = data.getData();
                        if (picsJson.length() > 0) {
                            picsJson = picsJson.substring(1, picsJson.length() - 1);
                            //补一个&分割，便于拆分
                            picsJson = picsJson.replace("},{", "}&{");
                            //将图片放入viewpager中
                            String[] picsAry = picsJson.split("&");
                            for (int i = 0; i < picsAry.length; i++) {
                                Pics pic = JSON.parseObject(picsAry[i], Pics.class);
                                ImageView iv = new ImageView(ContextUtil.getContext());
                                ImageLoaderManager.setLoadBigImg(pic.getUrl(), iv);
                                webViewList.add(iv);
                            }
                            viewPagerAdapter.setList(webViewList);
                            initDots();
                            if (showLine) {
                                tvLine.setVisibility(View.VISIBLE);
                            }
                            vplayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }


    private RelativeLayout vplayout;
    private TextView tvLine;
    private boolean showLine = false;

    //初始化viewpager
    private void initViewPager() {
        // Must run before getPics, because the picture callback uses viewPagerAdapter and
        // vplayout. Tapping anywhere on the container hides it.
        vplayout = (RelativeLayout) findViewById(R.id.layout_views);
        tvLine = (TextView) findViewById(R.id.tv_line);
        // 点击vpLauout如果一直在的话，不改变隐藏显示了。为了别在用户不注意的时候显示了，还是加个隐藏的点击事件吧
        vplayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vplayout.setVisibility(View.GONE);
            }
        });
        viewPager = (ViewPager) vplayout.findViewById(R.id.vp_pics);
        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setOnPageChangeListener(new ViewPagerPageChangeLitener());
        viewPager.setAdapter(viewPagerAdapter);
    }

    //设置选中的点的位置
    private void setCurDot(int position) {
        // A disabled dot marks the current page. Out-of-range or unchanged positions are ignored.
        // Example: current 0 and position 2 disable dot 2, enable dot 0, and set currentIndex to
        // 2.
        if (position < 0 || position > dots.length - 1 || currentIndex == position) {
            return;
        }
        dots[position].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = position;
    }

    /**
     * 初始化小白点
     */
    private void initDots() {
        // Dot slots come from the layout's existing children. Example: 5 child views and 3
        // pictures give an array of 3, and children 3 and 4 are hidden. Dot 0 starts selected.
        ll = (LinearLayout) findViewById(R.id.ll_indicator);
        //长度是即按钮的个数设定
        // One dot per picture as far as the layout has dots; pictures beyond them have none.
        dots = new ImageView[Math.min(webViewList.size(), ll.getChildCount())];
        //循环取得小点图片
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (i < webViewList.size()) {
                dots[i] = (ImageView) ll.getChildAt(i);
                dots[i].setEnabled(true);//都设为灰色
                //给每个小点设置监听
                dots[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A dot with id iv_skip closes the carousel; any other dot uses its index
                        // tag to move both the page and the selected dot.
                        if (v.getId() == R.id.iv_skip) {
                            vplayout.setVisibility(View.GONE);
                        } else {
                            int position = (Integer) v.getTag();
                            setCurView(position);
                            setCurDot(position);
                        }
                    }
                });
                dots[i].setTag(i);//设置位置tag，方便取出与当前位置对应
            } else {
                ll.getChildAt(i).setVisibility(View.GONE);
            }
        }
        //设置当前默认在第一页
        currentIndex = 0;
        dots[currentIndex].setEnabled(false);//设置为白色，即选中状态
    }

    //ViewPager切换页面时的监听器
    private class ViewPagerPageChangeLitener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            //便签选中效果
            setCurDot(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    //设置当前view
    private void setCurView(int position) {
        // Bounds come from the pager's current child views, and out-of-range positions are
        // ignored.
        if (position < 0 || position >= viewPager.getChildCount()) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * Polling thread shared by connectBluetooth, onConnected and the service connection; stopCheck
     * and lockSucess stop it and null the field.
     */
    CheckLockStatusThread lockStatusThread;
    /**
     * Attached to bluetoothService in onResume. It keeps the write characteristic and the gatt the
     * service reports, sends scan results through onScanned, and answers true to onConnected only
     * while a ride is in progress.
     */
    IServiceCallBack bluetoothServiceCallback = new IServiceCallBack() {
        @Override
        public void getWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
            MainActivity.this.characteristic = characteristic;
        }

        @Override
        public void getReadCharacteristic(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void findDevice(BluetoothDevice device) {
            onScanned(device);
        }

        @Override
        public boolean onConnected() {
            if (CamelBikeFragment.isRiding) {
                return true;
            } else {
                Log.w(TAG, "onConnected: not ridding when connected");
                return false;
            }
        }

        @Override
        public void saveBluetoothGatt(BluetoothGatt gatt) {
            gattWeakReference = new WeakReference<BluetoothGatt>(gatt);
        }
    };

    /**
     * Weak reference to the live gatt, set by the service callback or getLockInfo. It is dropped
     * when the disconnect message arrives or finishBluetooth runs.
     */
    WeakReference<BluetoothGatt> gattWeakReference;

    /**
     * Runs a pending task once the token and battery are known. Task 1 sends one status query;
     * task 2 creates the poller if needed, pointing it at the saved device, and starts it. Any
     * other value does nothing.
     */
    protected void onConnected(int onConnect) {
        if (onConnect == 1) {
            getLockStatus(gattWeakReference.get());
        } else if (onConnect == 2) {
            if (lockStatusThread == null) {
                lockStatusThread = CheckLockStatusThread.getInstance(bluetoothService.getManager(), handler);
                lockStatusThread.setDevice(deviceWeakReference.get());
            }
            lockStatusThread.start();
        }
    }

    /**
     * The write characteristic used for commands; the service callback, getLockInfo,
     * connectBluetooth and the token branch may each fill it.
     */
    BluetoothGattCharacteristic characteristic;

    private BroadcastReceiver broadcastReceiver = null;

    /**
     * 定义广播接收器
     */
    private void definReceiver() {
        // Every case reads and writes activity fields on the main thread. Note that the raw-byte
        // path decrypts with the key field, while the real-data path uses the cached "KEY".
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!receiveInfo) {
                    return;
                }
                final String action = intent.getAction();
                switch (action) {
                    case "com.nokelock..ACTION_GATT_CONNECTED":
                        // A successful connection ends the RECONECT chain, which checks
                        // isconnected, and resets its attempt counter.
                        isconnected = true;
                        connectTimes = 0;
                        break;
                    case "com.nokelock..ACTION_GATT_DISCONNECTED":
                        isconnected = false;
                        handler.sendEmptyMessage(RECONECT);
                        break;
                    case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                        // Waits 500 ms after discovery before GET_TOKEN writes the token request.
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                        break;
                    case "quasato.yuxi.com.bluelab.interfacesBYTE"://收到byte[]
                        byte[] byts = intent.getByteArrayExtra("info");
                        if (byts == null) {
                            return;
                        }
                        if (key == null) {
                            Log.w(TAG, "onReceive: INTENT_BYTE key is null ");
                            return;
                        }
                        // Replies are decrypted with the current lock key. Fewer than 7 bytes
                        // cannot hold the token at offsets 3 to 6, so short replies are dropped.
                        byts = EncryptUtil.decrypt(byts, key);
                        if (byts == null || byts.length < 7) {
                            return;
                        }
                        // Token reply: bytes 3 to 6 become the session token. If the battery is
                        // still unknown (-1), a battery request goes out first, taking the
                        // characteristic from index 1 of the service's list if none is stored. The
                        // battery reply then runs the pending task, so the order is token, then
                        // battery, then task.
                        if (byts[0] == 0x06 && byts[1] == 2) {
                            token = new byte[4];
                            token[0] = byts[3];
                            token[1] = byts[4];
                            token[2] = byts[5];
                            token[3] = byts[6];
                            if (bat == -1) {
                                if (gattWeakReference.get() != null) {
                                    if (characteristic == null) {
                                        characteristic = bluetoothService.getCharacteristics(gattWeakReference.get())[1];
                                    }
                                    BluetoothHelper.getBattery(token, key, characteristic, gattWeakReference.get());
                                } else {
                                    Log.w(TAG, "onReceive: gatt is released ");
                                }
                            } else {
                                //可用于发送指令了
                                onConnected(taskAfterBluetoothConnected);
                            }
                        } else if (byts[0] == 0x02 && byts[1] == 2 && byts[2] == 1) {
                            // The byte is read as unsigned, 0 to 255, and only up to 100 is
                            // accepted. Example: 0x64 gives 100 and continues; 0xC8 gives 200 and
                            // is dropped.
                            int bat = (0xff & byts[3]);
                            if (bat < 0 || bat > 100) {
                                Log.i(TAG, "onReceive: get bat failed");
                                return;
                            }
                            upDateBattery(bat);
                        } else if (byts[0] == 0x05 && byts[1] == 0x08 && byts[2] == 0x01) {
                            // Close result. 0 means closed, which stops polling and, during a
                            // ride, sends message 23 to end the order. 1 is only logged.
                            if (byts[3] == 0x00) {
                                // 关锁成功
                                stopCheck();
                                if (CamelBikeFragment.isRiding) {
                                    handler.sendEmptyMessage(23);
                                }
                            } else if (byts[3] == 0x01) {
                                // 关锁失败
                                Log.w(TAG, "onReceive: close failed");
                            }
                        } else if (byts[0] == 0x05 && byts[1] == BluetoothUtil.intToByte(15) && byts[2] == 0x01) {
                            if (byts[3] == 0x00) {
                                // 锁状态：打开
                                Log.i(TAG, "onReceive: lock status open");
                            } else if (byts[3] == 0x01) {
                                // 锁状态：关闭
                                stopCheck();
                                if (CamelBikeFragment.isRiding) {
                                    handler.sendEmptyMessage(23);
                                }
                            }
                        }
                        break;
                    case "quasato.yuxi.com.bluelab.interfacesINFO":// 收到提示信息
                        final String info = intent.getStringExtra("info");
                        if (info == null) {
                            return;
                        }
                        switch (info) {
                            // On the disconnect message, all session state tied to the old link is
                            // dropped, so the next connection must handshake again. During a ride
                            // it reconnects at once. It returns before the toast, so this message
                            // is never shown.
                            case "蓝牙已断开":
                                bluetoothService.clearGatt();
                                characteristic = null;
                                gattWeakReference = null;
                                token = null;
                                if (CamelBikeFragment.isRiding) {// 用户正在骑行的时候 断开连接
                                    connectBluetooth();
                                }
                                return;
                            // On the bound-device message the handshake starts if gatt and
                            // characteristic are ready. Otherwise the gatt is cleared and the
                            // saved device connected again, and a later bound message retries. The
                            // message is then toasted.
                            case "已绑定您的设备！":
                                if (characteristic != null && gattWeakReference != null && gattWeakReference.get() != null) {
                                    if (key == null) {
                                        Log.w(TAG, "onReceive: key is null when ON_DESCRIPTOR_WRITE ");
                                        return;
                                    }
                                    BluetoothHelper.sendFirst(characteristic, gattWeakReference.get(), key);
                                    taskAfterBluetoothConnected = 2;
                                } else {
                                    Log.w(TAG, "onReceive: ON_DESCRIPTOR_WRITE : characteristic " +
                                            characteristic + " gatt : is null ? " + (gattWeakReference == null || gattWeakReference
                                            .get() == null));
                                    bluetoothService.clearGatt();
                                    if (deviceWeakReference != null && deviceWeakReference.get() != null) {
                                        startConnect(deviceWeakReference.get());
                                    } else {
                                        Log.w(TAG, "onReceive: ON_DESCRIPTOR_WRITE : device is null ");
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        toast(info);
                        break;
                    case "com.obroro.baike.controller.bluetooth.ACTION_BLE_REAL_DATA":
                        if (intent.hasExtra("data")) {
                            String data = intent.getStringExtra("data");
                            // Real-data frames arrive as hex text and are decoded with the cached
                            // key, not the key field.
                            parseData(data, mACache.getAsBinary("KEY"));
                        }
                        break;

                    default:
                        break;
                }

            }
        };
    }

    /**
     * Stores the battery level and runs whichever task was pending.
     */
    private void upDateBattery(int bat1) {
        bat = bat1;
        onConnected(taskAfterBluetoothConnected);
    }

    private BluetoothService bluetoothService;
    /**
     * -1 means unknown; it is reset by requestConnect and reported to the server by lockSucess.
     */
    int bat = -1;

    private void parseData(String data, byte[] keyBytes) {
        // Only the first 16 bytes are decrypted; shorter frames are dropped. The result is turned
        // back into uppercase hex so replies can be told apart by prefix.
        byte[] sources = HexUtils.hexStringToBytes(data);
        if (sources == null || sources.length < 16) {
            return;
        }
        //截取有效字串，并解密
        byte[] contents = new byte[16];
        System.arraycopy(sources, 0, contents, 0, 16);
        contents = BluetoothLeService.Decrypt(contents, keyBytes);
        String contentsStr = HexUtils.bytesToHexString(contents);
        if (contentsStr == null) {
            return;
        }
        contentsStr = contentsStr.toUpperCase();
        // Token reply: the same token bytes as on the raw-byte path, followed by a battery
        // request.
        if (contentsStr.startsWith("0602")) {//token认证
            //获取aes 解密后的数据
            if (contents != null && contents.length == 16 && contents[0] == 6 && contents[1] == 2) {
                token = new byte[4];
                token[0] = contents[3];
                token[1] = contents[4];
                token[2] = contents[5];
                token[3] = contents[6];
                getBattery();
            }
        } else if (contentsStr.startsWith("0508")) {
            // Any close result except the "01" failure code ends the order, and only if an order
            // id is still cached.
            if (!contentsStr.startsWith("05080101")) {
                if (mACache.getAsString(Config.p2_LogId) != null) {
                    // 关锁成功
                    handler.sendEmptyMessage(23);
                }
            }
        } else if (contentsStr.startsWith("0502")) {
            if (!contentsStr.startsWith("05020101")) {
                mACache.getAsString(Config.p2_LogId);
            }
        } else if (contentsStr.startsWith("050F")) {
            // Lock reported closed: if the cached ride state is "1", the order is ended and the
            // link marked down, which also stops RECONECT.
            if (contentsStr.startsWith("050F0101")) {
                String isrun = mACache.getAsString("riding_status");
                if ("1".equals(isrun)) {
                    handler.sendEmptyMessage(23);
                    isconnected = false;
                }
            } else {
                String isrun = mACache.getAsString("riding_status");
                if ("0".equals(isrun)) {
                }
            }
        } else if (contentsStr.startsWith("0202") && !contentsStr.startsWith("020201ff")) {
            //电量----解密
            String curBat = contentsStr.substring(6, 8);
            //将字符串类型的数字转换成10进制数字
            this.bat = Integer.parseInt(curBat, 16);
            getLockState();
        }
    }

    protected void enableBluetooth() {
        // The result comes back to onActivityResult under RequestBP, which starts a RECONECT round
        // whatever the user chose.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RequestBP);
    }

    /**
     * Ends a ride after the lock closes: stops polling, then reports position and battery. It does
     * nothing when the user id, bike number or order id is missing.
     */
    private void lockSucess() {
        if (lockStatusThread != null) {
            lockStatusThread.stopCheck();
            lockStatusThread = null;
        }
        userId = userPreferences.userId().get();
        if (userId == null || bikeNumber == null || orderId == null) {
            return;
        }
        double latitude = 0d;
        double longitude = 0d;
        // With no known position, 0,0 is reported. The coordinates are converted by
        // GCJ2WGS.transform before sending.
        if (CamelBikeFragment.myPosition != null) {
            latitude = CamelBikeFragment.myPosition.latitude;
            longitude = CamelBikeFragment.myPosition.longitude;
        }
        double[] dou = GCJ2WGS.transform(latitude, longitude);
        // Locale.US forces a '.' decimal separator so parseDouble accepts the text. The round trip
        // rounds to six decimals; example: 31.2304567 becomes "31.230457" and then 31.230457.
        DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        String[] latlon = new String[2];
        latlon[0] = df.format(dou[0]);
        latlon[1] = df.format(dou[1]);
        apiHelper.finishBlueOrder(userId, orderId, bikeNumber, Double.parseDouble(latlon[0]),
                Double.parseDouble(latlon[1]),
                bat,
                getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse resp, BaseDTOModel data) {
                        super.onApiCallback(resp, data);
                        if (resp.isSuccessful()) {
                            if (data == null) {
                                Log.e("mtag", logPath + "结束订单回调 data=null");
                                return;
                            }
                            if (Config.API_CODE_OK.equals(data.code)) {
                                // 关闭蓝牙资源，再次点击重新连接新的车
                                finishBluetooth();
                            }
                        }
                    }
                });
        // The cache is cleared and the ride marked "2" right after sending, whatever the server
        // answers.
        mACache.remove("denumber");
        mACache.remove(Config.p2_LogId);
        mACache.remove("KEY");
        mACache.put("riding_status", "2");
    }

    /**
     * Does nothing when bluetoothService is not bound, so the fields then stay set. It clears the
     * in-memory session but not the ACache entries; clearBikeInfo handles those.
     */
    protected void finishBluetooth() {
        LockingActivity.closeBluetooth();
        if (bluetoothService != null) {
            bluetoothService.clearGatt();
            bluetoothService.close();
            token = null;
            characteristic = null;
            deviceWeakReference = null;
            gattWeakReference = null;
            mac = null;
            key = null;
            bikeNumber = null;
            orderId = null;
        }
    }

    private String orderId;
    private String userId;
    private String bikeNumber;
    private String mac = null;
    private BluetoothLeService bluetoothLeService;

    private void updateOrder() {
        // Reads the order and bike from the cache and fetches the user id only when missing.
        // Server OK posts "unlocking_success", which evenBusString uses to save the LE device.
        orderId = mACache.getAsString(Config.p2_LogId);
        if (userId == null) {
            userId = userPreferences.userId().get();
        }
        bikeNumber = mACache.getAsString("denumber");
        if (orderId == null || userId == null || bikeNumber == null) {
            return;
        }
        apiHelper.updateBluetoothOrder(userId, orderId, bikeNumber, getHttpUIDelegate(), "", new
                ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse resp, BaseDTOModel data) {
                        super.onApiCallback(resp, data);
                        if (resp.isSuccessful()) {
                            if (data == null) {
                                Log.e("mtag", logPath + "更新订单成功 data=null");
                                return;
                            }
                            if (Config.API_CODE_OK.equals(data.code)) {
                                EventUtil.post("unlocking_success");
                            }
                        }

                    }
                });
    }

    private ACache mACache;

    /**
     * Fixed 16-byte token request written by the GET_TOKEN handler case with the cached key; the
     * lock replies with a frame starting 06 02.
     */
    private byte[] gettoken = {0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Four-byte session token taken from the lock's token reply. Requests embed it, and it is set
     * to null on disconnect and in finishBluetooth.
     */
    private byte[] token = new byte[4];

    /**
     * Builds a 16-byte status request with the token in bytes 4 to 7, encrypts it with the key
     * field and writes it. With no characteristic, token or gatt it only logs. Called by
     * onConnected(1) and by message 14 from the poller.
     */
    private void getLockStatus(BluetoothGatt gatt) {
        if (characteristic == null || token == null || gatt == null) {
            Log.w(TAG, "getLockStatus: params null " + " characteristic" + characteristic + " token null ? " + (token ==
                    null) + " gatt " + gatt);
            return;
        }
        getStatusBytes = new byte[]{0x05, 0x0E, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0,
                0};

        byte[] bytes = EncryptUtil.encrypt(getStatusBytes, key);
        if (bytes != null) {
            characteristic.setValue(bytes);
            gatt.writeCharacteristic(characteristic);
        }
    }

    WeakReference<BluetoothDevice> deviceWeakReference;
    byte[] key;
    byte[] getStatusBytes;

    private void getLockState() {
        // The same status request, sent through the App's LE service with the cached key on the
        // real-data path after the battery reading.
        sendDataBytes = new byte[]{0x05, 0x0E, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0,
                0};
        App
                .getInstance()
                .getBluetoothLeService()
                .writeCharacteristic(sendDataBytes, mACache.getAsBinary("KEY")
                );
    }

    private byte[] sendDataBytes;

    private void getBattery() {
        // BluetoothUtil builds the battery request from the token; the reply comes back as a
        // real-data frame starting 0202.
        sendDataBytes = BluetoothUtil.getBattery(token);
        App
                .getInstance()
                .getBluetoothLeService()
                .writeCharacteristic(sendDataBytes, mACache.getAsBinary("KEY")
                );
    }

    /**
     * 检测行程状态
     */
    private void checkRideState() {
        userPreferences.userId().getOr(null);
        if (!checkLogin()) return;
        String userid = userPreferences.userId().get();
        apiHelper.getRiding(userid, getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse resp, RidingModel data) {
                super.onApiCallback(resp, data);
                if (resp.isSuccessful()) {
                    if (data == null) {
                        return;
                    }
                    if (Config.API_CODE_OK.equals(data.code)) {
                        if (data.getData() == null) return;
                        int status = data.getData().getR5_Status();
                        if (status == 0) {
                            // 已关锁
                            if (!"2".equals(mACache.getAsString("riding_status"))) {
                                if ("3".equals(mACache.getAsString("riding_status"))) {
                                    EventUtil.post(data.getData());
                                }
                                mACache.put("riding_status", "2");
                            }
                        } else if (status == 1) {
                            // 未关锁
                            if (!"1".equals(mACache.getAsString("riding_status"))) {
                                mACache.put("riding_status", "1");
                                mACache.put("denumber", data.getData().getR6_BikeNo());
                                EventUtil.post("unlocking_success");
                            }
                            String savedOrderId = mACache.getAsString(Config.p2_LogId);
                            if (!TextUtils.isEmpty(savedOrderId)) {
                                orderId = savedOrderId;
                                JSONObject lockInfoJson = mACache.getAsJSONObject(Config.lockInfoJson);
                                if (lockInfoJson == null) {
                                    Log.w(TAG, "onApiCallback: not json saved for lock info");
                                    return;
                                }
                                try {

                                    if (lockInfoJson.has("MAC")) {
                                        mac = lockInfoJson.getString("MAC");
                                    }
                                    if (lockInfoJson.has("JSON_KEY")) {
                                        String jsonKey = lockInfoJson.getString("JSON_KEY");
                                        key = BluetoothUtil.fromIntArray(jsonKey);
                                    }
                                    if (lockInfoJson.has("denumber")) {
                                        bikeNumber = lockInfoJson.getString("denumber");
                                    }
                                    if (TextUtils.isEmpty(mac) || key == null || TextUtils.isEmpty(bikeNumber)) {
                                        Log.w(TAG, "onApiCallback: lack info ,can not connect bluetooth : ");
                                        if (TextUtils.isEmpty(mac)) {
                                            Log.w(TAG, "onApiCallback: mac is null");
                                        }
                                        if (key == null) {
                                            Log.w(TAG, "onApiCallback: key is null ");
                                        }
                                        if (TextUtils.isEmpty(bikeNumber)) {
                                            Log.w(TAG, "onApiCallback: bike number is null ");
                                        }
                                        return;
                                    }
                                    connectBluetooth();
                                } catch (JSONException e) {
                                    Log.w(TAG, "onApiCallback: getRiding : error when get lock info json");
                                }

                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Delay in milliseconds between RECONECT attempts.
     */
    private long DELAY = 3000;
    /**
     * Request code of the enable-Bluetooth dialog.
     */
    private int RequestBP = 2;

    //蓝牙相关
    static class MainHandler extends Handler {
        MainActivity mActivity;

        public void setActivity(MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_TOKEN:
                    //获取token
                    if (App.getInstance().getBluetoothLeService() != null) {
                        App.getInstance().getBluetoothLeService().writeCharacteristic(mActivity.gettoken,
                                mActivity.mACache.getAsBinary("KEY"));
                    } else {
                        Log.w(MainActivity.class.getSimpleName(), "handleMessage: bluetooth le service is null");
                    }
                    break;
                case UPDATE_ORDER:// 改订单
                    mActivity.updateOrder();
                    break;
                case 23:// 关锁完成，结束订单
                    mActivity.lockSucess();
                    break;
                // Up to five attempts, three seconds apart. Example: counter 0 gives attempts at
                // about 0, 3, 6, 9 and 12 s, and the sixth message sees 5 and stops. When the LE
                // service is missing the counter does not grow but the message is still re-posted,
                // so retries go on until a connection or a service appears.
                case RECONECT:// 重连，最多5次，隔时发送
                    final int times = 5;
                    if (!mActivity.isconnected && mActivity.connectTimes < times) {
                        if (!mActivity.isconnected) {
                            BluetoothLeService bluetoothLeService1 = App.getInstance().getBluetoothLeService();
                            if (bluetoothLeService1 != null) {
                                bluetoothLeService1.closeTempt();
                                bluetoothLeService1.connect(mActivity.mac);
                                mActivity.connectTimes++;
                            }
                        }
                        sendEmptyMessageDelayed(RECONECT, mActivity.DELAY);
                    }
                    break;
                // Sent every interval by CheckLockStatusThread while polling.
                case 14:
                    if (mActivity.gattWeakReference != null) {
                        mActivity.getLockStatus(mActivity.gattWeakReference.get());
                    }
                    break;
            }
        }
    }

    private final static int GET_TOKEN = 0;
    private static final int UPDATE_ORDER = 10;
    private static final int INIT_TABHOST = 11;
    private static final int RECONECT = 12;

    private MainHandler handler = null;
    BluetoothLeService.IUnlockFailed bluetoothLeCallback = new BluetoothLeService.IUnlockFailed() {
        @Override
        public void notDiscoverable() {

        }

        @Override
        public void findDevice() {

        }

        @Override
        public void outOfTime() {

        }

        @Override
        public void scannerNull() {

        }

        @Override
        public void unlockFailed(int failType, int failCode) {

        }
    };
    private final int BIND_B_SERVICE = 3;
    String TAG;

    private int connectTimes = 0;
    /**
     * The LE binder stores the service and, if it initializes, publishes it through App; if the
     * adapter is off while an order exists, the enable dialog opens. The other binder gets its
     * service, read and write UUIDs and creates the poller with the handler built earlier in
     * initUI.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder instanceof BluetoothLeService.LocalBinder) {
                BluetoothLeService leService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                bluetoothLeService = leService;
                if (leService.initBluetooth(Build.VERSION.SDK_INT)) {
                    App.getInstance().setBluetoothLeService(leService);
                    BluetoothAdapter bluetoothAdapter = leService.getmBluetoothAdapter();
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        if (!TextUtils.isEmpty(orderId)) {
                            enableBluetooth();
                        }
                    }
                }
            } else if (iBinder instanceof BluetoothService.BlueBinder) {
                bluetoothService = ((BluetoothService.BlueBinder) iBinder).getService();
                bluetoothService.init(SampleGattAttributes.bltServerUUID);
                bluetoothService.setReadUUid(SampleGattAttributes.readDataUUID);
                bluetoothService.setWriteUUid(SampleGattAttributes.writeDataUUID);
                if (lockStatusThread == null) {
                    lockStatusThread = CheckLockStatusThread.getInstance(bluetoothService.getManager(), handler);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the App reference is cleared; the activity's own service fields keep their
            // values.
            App.getInstance().setBluetoothLeService(null);
        }
    };

    /**
     * Link flag set by the GATT connect and disconnect broadcasts and by a closed-lock frame;
     * RECONECT stops once it is true.
     */
    private boolean isconnected = false;

    /**
     * One poller per process through a static field; getInstance returns it unless it has been
     * stopped. A Thread can run only once, so a stopped instance is replaced rather than
     * restarted.
     */
    public static class CheckLockStatusThread extends Thread {
        private static CheckLockStatusThread thread;

        public static CheckLockStatusThread getInstance(BluetoothManager bluetoothManager, Handler handler) {
            if (thread == null || thread.isStopped()) {
                thread = new CheckLockStatusThread(bluetoothManager, handler);
            }
            return thread;
        }

        WeakReference<BluetoothManager> bluetoothManagerWeakReference;
        WeakReference<Handler> handlerWeakReference;
        /**
         * Loop flag, distinct from Thread.isAlive(), which start() calls to ask whether the thread
         * is already running.
         */
        boolean isAlive = true;
        /**
         * Polling period in milliseconds.
         */
        int interval = 5 * 1000;
        String TAG = CheckLockStatusThread.class.getSimpleName();

        private CheckLockStatusThread(BluetoothManager bluetoothManager, Handler handler) {
            this.bluetoothManagerWeakReference = new WeakReference<BluetoothManager>(bluetoothManager);
            this.handlerWeakReference = new WeakReference<Handler>(handler);
        }

        public void setDevice(BluetoothDevice device) {
            this.deviceWeakReference = new WeakReference<BluetoothDevice>(device);
        }

        WeakReference<BluetoothDevice> deviceWeakReference;

        public boolean isStopped() {
            return !isAlive;
        }

        public void stopCheck() {
            this.isAlive = false;
        }

        @Override
        public synchronized void start() {
            if (this.isAlive()) {
                Log.w(TAG, "start: the thread has been started");
                return;
            }
            if (this.isStopped()) {
                Log.w(TAG, "start: the thread has been stopped");
                return;
            } else {
                super.start();
            }
        }

        @Override
        public void run() {
            // Each pass posts message 14 and sleeps. A stop is seen at the next check, up to five
            // seconds later, and no message follows it. An interrupt only prints the stack trace
            // and the loop continues.
            while (isAlive) {
                if (handlerWeakReference != null) {
                    Handler handler = handlerWeakReference.get();
                    if (handler != null) {
                        handler.sendEmptyMessage(14);
                    }
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, one-shot request with no reference to the client kept; the listener gets a single
     * high-accuracy result, and cacheEnable decides whether a cached location may answer.
     */
    public static void locate(AMapLocationListener listener, Context context, boolean cacheEnable) {
        AMapLocationClientOption mLocationOption;
        AMapLocationClient mlocationClient;
        /**
         * 定位一次
         */
        mlocationClient = new AMapLocationClient(context);
        //设置定位监听
        mlocationClient.setLocationListener(listener);
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        if (cacheEnable) {
            mLocationOption.setLocationCacheEnable(true);//开启缓存
        } else {
            mLocationOption.setLocationCacheEnable(false);//关闭缓存
        }
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        //启动定位
        mlocationClient.startLocation();
    }

    /**
     * Logs the Base64 of each signing certificate's SHA-1 digest for this package; every error is
     * caught and logged.
     */
    public void getSignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.obroro.baike", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }


}
