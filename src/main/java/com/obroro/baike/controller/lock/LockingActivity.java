/*
 * Runs one unlock attempt for a scanned code, trying Bluetooth first and falling back to network
 * unlock. With the adapter on, it asks the server for Bluetooth permission and for the lock's MAC,
 * password and key, then binds BluetoothLeService. GATT broadcasts then drive connection, the
 * token request, the lock-state query, order creation, the unlock command and the order update.
 * Network unlock sends the code to the server and polls checkLockStatus. Most steps are
 * LockHandler messages, so retries and timeouts are delayed messages and
 * removeCallbacksAndMessages drops pending work. isCreateOrder and iscreateNOrder keep the two
 * paths apart: network unlock never starts once either is set.
 */
package com.obroro.baike.controller.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obroro.baike.App;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.FloatingWindowActivity;
import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.obroro.baike.controller.bluetooth.SampleGattAttributes;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.test.UnlockCaulculateHelper;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.UnlockHttpDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BOderModel;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LockModel;
import com.obroro.baike.model.LockStatusModel;
import com.obroro.baike.model.MacModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.HexUtils;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;
import com.obroro.baike.util.WindowInfo;
import com.obroro.baike.view.RoundView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 开锁页面：优先蓝牙开锁，失败时转为网络开锁
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends FloatingWindowActivity {
    /**
     * Posted through EventUtil when checkLockStatus sees the lock open, or when unlockSucess runs
     * after the Bluetooth order update.
     */
    public static final String UNLOCKING_SUCCESS = "unlocking_success";

    private final static String TAG = "LockingActivity";
    @ViewById(R.id.tv_msg)
    TextView mTvMsg;
    @ViewById(R.id.tv_skip)
    TextView mTvSkip;
    RoundView roundView;
    private String logPath = TAG + "   ";
    /**
     * Created in initUI and set to null in onDestroy. The countdown thread, the Bluetooth failure
     * listener and parseData check it for null, so they stop after destroy.
     */
    private Handler handler;
    /**
     * Set by createOrder just before the Bluetooth order request. While it is true,
     * unLocking(String) returns at once and no second order is created.
     */
    private boolean isCreateOrder = false;
    /**
     * Set when network unlock starts. From then on connect, RECONECT and createOrder do nothing
     * and parseData skips order updates. unlockFaided() also keeps pending messages, so CHECK_LOCK
     * polling goes on.
     */
    private boolean iscreateNOrder = false;
    /**
     * Set when the lock's reply under prefix 0502 is not the failure pattern; UNLOCK messages stop
     * resending the command after that.
     */
    private boolean isUnlockSucess = false;
    private int unlockFailedTimes = 0;
    /**
     * True once GATT services are discovered on the current connection. Connect and disconnect
     * broadcasts clear it, and CHECK_SERVICE keeps asking for reconnects until it is set.
     */
    private boolean isfind = false;
    /**
     * Guards the failure dialog shown when polling or permission requests give up; it is set false
     * on the first such show.
     */
    private boolean isShownDialog = true;
    private boolean isReseted = false;
    private boolean isPaused = false;
    /**
     * Makes GET_TOKEN schedule the CHECK_TOKEN watchdog only once per connection; cleared on
     * disconnect so the next connection gets its own watchdog.
     */
    private boolean doGetToken = false;
    /**
     * In getMacPermission the first API_CODE_USED reply only schedules a slower retry; once this
     * is set, the next one shows the dialog.
     */
    private boolean isShownUsed = false;
    UnlockCaulculateHelper caulculateHelper;
    MyCustomDialog unlockFieldDialog = null;
    UnlockHttpDelegate unlockHttpDelegate = null;

    /**
     * 用户编号
     */
    private String userId;
    // 扫描的二维码
    private String url = null;
    /**
     * Counts CHECK_LOCK messages handled; at 14 polling stops, which at one per CHECK_DELAY is
     * about 28 s.
     */
    private int check_times = 0;
    /**
     * Null until checkLockStatus reports the lock open; true then ends CHECK_LOCK and
     * CHECK_LOCK_NORESPONSE handling.
     */
    private Boolean isunlock = null;
    private int connectTimes = 0;
    /**
     * Retries of the Bluetooth permission request after an error. Once it reaches
     * R.integer.check_bluetooth_net_permission_times, the handler falls back to network unlock.
     */
    private int checkBluetoothNetPermision = 0;
    /**
     * Token retries made by CHECK_TOKEN; after 3 the Bluetooth path is given up.
     */
    private int gettoken_time = 0;
    private boolean isResetSucess = false;
    private ACache mACache;
    private MyCustomDialog canceBluetoothDialog = null;
    /**
     * Lets checkLockStatus queue only one extra CHECK_LOCK when the lock answers but is not yet
     * open.
     */
    private boolean isResponseClosed;
    /**
     * Failed lock-status HTTP responses. The first 5 each trigger a retry 2 s later, and the sixth
     * ends in the failure text.
     */
    private int no_response;
    final boolean showLog = false;

    /**
     * requestPermission overwrites this, and onRequestPermissionsResult ignores results with any
     * other code.
     */
    private int REQUEST_CODE_PERMISSION = 153;

    public LockingActivity() {

    }

    private int record = 0;

    /**
     * 开锁成功
     */
    private final static int UNLOCK_SUCESS = 10;
    private final static int UNLOCK_FAILED_TRUE = 16;
    /**
     * 解锁
     */
    private final static int UNLOCK = 21;
    /**
     * 获取蓝牙权限
     */
    private static final int CHECK_BN_PERMISION = 15;
    private static final int BLUETOOTH_UNLOCK = 13;
    /**
     * 锁号长度
     */
    private int lock_num_length;

    /**
     * 检查服务、获取token
     */
    public static final int CHECK_SERVICE = 11;
    public static final int GET_TOKEN = 12;
    public static final int GET_MAC = 17;
    public static final int B_LOCK_STATE = 14;
    private static final int CREATE_B_ORDER = 18;
    private static final int UPDATE_B_ORDER = 19;
    /**
     * Same value as UNLOCK, so a START_TIME message runs LockHandler's UNLOCK case and sends the
     * unlock command.
     */
    private static final int START_TIME = 21;
    public static final int RECONECT = 22;
    public static final int B_LOCK_SUCESS = 23;
    public static final int CHECK_LOCK = 127;
    private static final int INTERNET_UNLOCK = 24;
    /**
     * Delay before the first CHECK_TOKEN after the token is first requested on a connection.
     */
    private static final long RECHECK = 3 * 1000;
    /**
     * 检查完锁端状态，若未响应，多次检查
     */
    private static final int CHECK_LOCK_NORESPONSE = 25;
    private boolean isHasBlueToothPermision = false;
    private boolean isBConnected = false;
    private String bluetoothLockNumber = null;
    private static final int REMOVE_ORDER = 26;
    private static final int CHECK_TOKEN = 27;
    /**
     * Spacing of CHECK_LOCK polls and of CHECK_TOKEN retries.
     */
    private static final long CHECK_DELAY = 2000;

    //******************bluetooth********************************************************
    private static final int RESET = 20;
    /**
     * 检查电量
     */
    private static final int CHECK_ENERGY = 17;
    private int get_mac_times = 0;
    private String mac;
    /**
     * Filled by getMac. The first six bytes of paswd go into the unlock commands, and key is
     * passed with every write and to Decrypt in parseData.
     */
    private byte[] paswd = null;
    private byte[] key = null;

    /**
     * Set by unLocking(String, boolean) once a Bluetooth order exists. From then on, Bluetooth
     * failures end in the failure screen instead of falling back to network unlock.
     */
    private boolean isDelingUnlocking = false;
    private boolean isScanning = false;
    /**
     * Set true by unlockSucess; intiBlueTooth requests location permission only while it is null
     * or false.
     */
    private Boolean unlockstate = null;
    /**
     * Order number from createOrder; parseData caches it and updateOrder needs it to be set.
     */
    private String orderNumber = null;
    private boolean isSucess = false;
    /**
     * Fixed 16-byte request written by getToken; every command written here is 16 bytes.
     */
    byte[] gettoken = {0x06, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    byte[] sendDataBytes = null;
    /**
     * Four bytes taken from the lock's token reply in parseData and embedded in the unlock, state
     * and reset commands, so those must not run before it is set. Connect and disconnect
     * broadcasts clear it.
     */
    private byte[] token = null;
    /**
     * Runs when bindService in initBLE connects. It stores the service in App and asks the user to
     * enable Bluetooth if the adapter is off. Otherwise it installs the listener that turns scan
     * and connection failures into a fallback.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A service that cannot initialise goes straight to unlockFaided(), which means
            // network unlock if no order has started.
            if (!bluetoothLeService.initBluetooth(Build.VERSION.SDK_INT)) {
                unlockFaided();
                return;
            } else {
                App.getInstance().setBluetoothLeService(bluetoothLeService);
            }
            // 获取蓝牙适配器
            BluetoothAdapter bluetoothAdapter = bluetoothLeService.getmBluetoothAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                // Request code 1 is handled in onActivityResult.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                bluetoothLeService.setUnlockFailed(new BluetoothLeService.IUnlockFailed() {
                    @Override
                    public void unlockFailed(int status, int newState) {
                        if (handler != null) {
                            // The toast goes through the shared toastRunnable posted on handler.
                            // With an order already created the failure screen shows; otherwise
                            // the code falls back to network unlock.
                            toastRunnable.setToast("蓝牙连接失败 status :" + status + " new State : " + newState + " 网络开锁");
                            handler.post(toastRunnable);
                            if (isDelingUnlocking)
                                unlockFaided(true);
                            else
                                unLocking(url);
                        }
                    }

                    @Override
                    public void scannerNull() {
                        if (handler != null) {
                            toastRunnable.setToast("扫描失败 scanner null,网络开锁");
                            handler.post(toastRunnable);
                            if (isDelingUnlocking)
                                unlockFaided(true);
                            else
                                unLocking(url);
                        }
                    }

                    @Override
                    public void outOfTime() {
                        if (handler != null) {
                            toastRunnable.setToast("扫描超时，网络开锁");
                            handler.post(toastRunnable);
                            if (isDelingUnlocking)
                                unlockFaided(true);
                            else
                                unLocking(url);
                        }
                    }

                    @Override
                    public void notDiscoverable() {
                        Log.w("mTag", "蓝牙设备不可见");
                    }

                    @Override
                    public void findDevice() {
                        // 找到设备以后再进行连接 (a lock already connected by checkOpenAuth needs none)
                        if (handler != null && !isBConnected)
                            handler.sendEmptyMessage(RECONECT);
                    }

                    @Override
                    public void enableNotificationFailed(final String error) {
                        super.enableNotificationFailed(error);
                        // Runs the toast and unlockFaided() on the handler's thread.
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("开启通知失败:" + error);
                                unlockFaided();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later steps read the service from App; getToken, unlock and getLockState treat a
            // null service as failure.
            App.getInstance().setBluetoothLeService(null);
        }
    };
    /**
     * Set only by permissionSuccess for request code 101.
     */
    boolean hasPermission = false;
    /**
     * Set when the server grants Bluetooth unlock; after that, CHECK_BN_PERMISION sends no more
     * requests.
     */
    boolean canBluetoothUnlock = false;


    /**
     * 包含了断开连接、发现服务、数据更新等信息
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered in intiBlueTooth with SampleGattAttributes' filter and unregistered in
        // onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.nokelock..ACTION_GATT_CONNECTED":
                    // Only the message purge depends on iscreateNOrder; CHECK_SERVICE is scheduled
                    // 3 s later either way. Clearing token makes the services-discovered step
                    // request a fresh one for this connection.
                    if (!iscreateNOrder)
                        // 清除其他操作，直接检查服务
                        handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(CHECK_SERVICE, 3 * 1000);
                    isBConnected = true;
                    isSucess = true;
                    isfind = false;
                    token = null;
                    break;

                case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                    isfind = true;
                    // The token request waits 500 ms after discovery and is skipped if a token is
                    // already held.
                    if (token == null) handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                    break;
                case "com.nokelock..ACTION_GATT_DISCONNECTED":
                    // isBConnected was just cleared, so RECONECT is always sent. LockHandler
                    // returns at once if network unlock has started, and otherwise counts it
                    // against the 8 attempts.
                    isBConnected = false;
                    isfind = false;
                    doGetToken = false;
                    token = null;
                    if (!isBConnected)
                        handler.sendEmptyMessage(RECONECT);
                    break;
                case "com.obroro.baike.controller.bluetooth.ACTION_BLE_REAL_DATA":
                    if (intent.hasExtra("data")) {
                        // Decrypted and dispatched with the key from getMac.
                        parseData(intent.getStringExtra("data"),key);
                    }
                    break;
            }
        }
    };

    /**
     * Floating window height from WindowInfo, plus the status bar height on 5.0 and later.
     */
    @Override
    protected int getHeight() {
        if (windowInfo == null) {
            windowInfo = new WindowInfo(this);
        }
        //当系统版本为5.0或者5.0以上时可以使用沉浸式状态栏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //获取到状态栏的高度
            return windowInfo.getHeight() + StatusUtil.getStatusHeight(this);
        } else
            //系统版本5.0以下
            return windowInfo.getHeight();
    }

    private void unlockFaided(boolean isShown) {
        // Only true does anything: it shows the failure text, starts the countdown to finish,
        // shows the skip button and counts a failure in caulculateHelper. Unlike unlockFaided(),
        // it never falls back to network unlock.
        if (isShown) {
            mTvMsg.setText(getString(R.string.unlock_failed));
            count();
            mTvSkip.setVisibility(View.VISIBLE);
            caulculateHelper.addFailed();
            Log.i(TAG, "unlockFaided: open rate " + caulculateHelper.openRate());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive status bar in unlock_bg colour each time focus returns.
        if (hasFocus) {
            StatusUtil.statusBarImmersive(this, false, getResources().getColor(R.color.unlock_bg));
        }
    }

    /**
     * 开锁失败之后检查锁端状态
     *
     * @param denumber
     */
    private void checkLockStatus(final String denumber) {
        apiHelper.checkLock(userId, denumber, getHttpUIDelegate(), "", new ApiCallback<LockStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockStatusModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    // A successful response without a model queues another CHECK_LOCK right away,
                    // on top of the poll already scheduled.
                    if (model == null) {
                        handler.sendEmptyMessage(CHECK_LOCK);
                    } else if (Config.API_CODE_OK.equals(model.code)) {
                        // R1_Status 1 counts as open. The lock number and riding_status "1" are
                        // cached, the success event is posted, and the countdown to finish starts.
                        if (model.getData().getR1_Status() == 1) {
                            mTvMsg.setText("开锁成功");
                            roundView.startGrow(0.5f, 2000);
                            isunlock = true;
                            mACache.put("denumber", denumber);
                            mACache.put("riding_status", "1");
                            EventUtil.post(UNLOCKING_SUCCESS);
                            count();
                            mTvSkip.setVisibility(View.VISIBLE);
                        } else if (!isResponseClosed) {
                            handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
                            isResponseClosed = true;
                        }
                    } else {
                        showChooseDialog(model.codeMsg);
                    }

                } else {
                    // HTTP failures retry through CHECK_LOCK_NORESPONSE; no_response holds the
                    // count.
                    if (no_response < 5) {
                        no_response++;
                        handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK_NORESPONSE, denumber), 2000);
                    } else {
                        mTvMsg.setText(R.string.unlock_failed);
                        if (isShownDialog) {
                            showChooseDialog(getString(R.string.unlock_failed_not_sure));
                            isShownDialog = false;
                        }
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void showChooseDialog(String msg) {
        // Both buttons call back(), which dismisses the dialog and sends message 0, so either one
        // finishes the activity.
        unlockFieldDialog = new MyCustomDialog(LockingActivity.this, new String[]{"取消", "确定"}, getString(R.string.unlock_failed), msg, new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                if (unlockFieldDialog != null)
                    unlockFieldDialog.dismiss();
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        });
        unlockFieldDialog.show();
    }

    private void count() {
        // A background thread sends 3, 2, 1, 0 one second apart. LockHandler's default case shows
        // 3, 2 and 1 as the countdown, and message 0 finishes the activity about 3 s after the
        // call. The thread stops if onDestroy has cleared handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int a = 3; a >= 0; a--) {
                    if (handler == null) {
                        return;
                    }
                    handler.sendMessage(handler.obtainMessage(a));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from a clean ride state: riding_status "0" and no cached order id, key or book
        // flag. As a result, onDestroy closes Bluetooth unless a new order id gets cached.
        mACache = ACache.get(this);
        mACache.put("riding_status", "0");
        mACache.remove(Config.p2_LogId);
        mACache.remove("KEY");
        backVisible = false;
        mACache.remove("book_flag");

        // Must exist before the Bluetooth listener posts it, which can only happen after initUI
        // binds the service.
        toastRunnable = new ToastRunnable();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View decorview = getWindow().getDecorView();
        // Sizes the window the same way as getHeight, with the width from WindowInfo.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorview.getLayoutParams();
        WindowInfo info = new WindowInfo(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.height = info.getHeight() + StatusUtil.getStatusHeight(this);
        } else {
            params.height = info.getHeight();
        }
        params.width = info.getWidth();

        getWindowManager().updateViewLayout(decorview, params);
    }


    @AfterViews
    void initUI() {
        // The handler is created here before anything sends messages; initBLE skips its messages
        // when handler is null.
        roundView = (RoundView) findViewById(R.id.round_view);
        mACache = ACache.get(this);
        userId = userPreferences.userId().get();
        caulculateHelper = new UnlockCaulculateHelper(this);
        handler = new LockHandler(this);
        url = getIntent().getStringExtra("url");

        lock_num_length = getResources().getInteger(R.integer.lock_num_length);
        // Too short to hold a lock number: show the scan error and try nothing.
        if (url.length() < lock_num_length) {
            unlockFaided(true, getString(R.string.incorect_scan));
            return;
        }

        // The lock number is the last lock_num_length characters of the scanned url; for example,
        // with a length of 6, ".../ABC123456" gives "123456".
        bluetoothLockNumber = url.substring(url.length() - lock_num_length, url.length());
        // 获取蓝牙适配器
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, or Bluetooth off, goes straight to network unlock without binding the
        // service.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            unLocking(url);
        } else
            intiBlueTooth();

        roundView.startRotate(1000);
    }

    /**
     * 网络开锁
     *
     * @param str
     */
    private void unLocking(String str) {
        // Only one unlock path runs: this returns if a Bluetooth order was created or network
        // unlock already started.
        if (isCreateOrder || iscreateNOrder) {
            return;
        }
        iscreateNOrder = true;
        if (userId == null) userId = userPreferences.userId().get();
        if (str.length() < lock_num_length) {
            unlockFaided(true, getResources().getString(R.string.incorect_scan));
        }
        final String lockNum = str.substring(str.length() - lock_num_length, str.length());
        // Created once, with the handler and the lock number of the first call.
        if (unlockHttpDelegate == null) {
            unlockHttpDelegate = getUnlockHttpDelegate(handler, lockNum);
        }

        roundView.setProgress(0.1f);
        // A null model or OK starts CHECK_LOCK polling with the lock number, and an HTTP failure
        // starts polling too. Lack of money or an existing order shows a toast and finishes. Any
        // other code shows its message and counts down.
        apiHelper.unlocking(userId, str, unlockHttpDelegate, "网络开锁中", new ApiCallback<LockModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockModel model) {
                if (response.isSuccessful()) {
                    if (model == null) {
                        handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                        return;
                    }
                    if (model.code.equals(Config.API_CODE_OK)) {
                        handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                        roundView.startGrow(0.5f, 2000);
                    } else if (model.code.equals(Config.API_CODE_LACK_MONEY)) {
                        toast(model.codeMsg);
                        finish();
                    } else if (Config.API_CODE_ORDERED.equals(model.code)) {
                        toast(model.codeMsg);
                        finish();
                    } else {
                        mTvMsg.setText(model.codeMsg);
                        count();
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                } else {
                    handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                }
            }
        });
    }

    /**
     * Same as unlockFaided(boolean) but with its own message, and no failure is counted in
     * caulculateHelper.
     */
    private void unlockFaided(boolean isShown, String msg) {
        if (isShown) {
            mTvMsg.setText(msg);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key. onBackPressed is empty as well, so the user leaves only through
        // the countdown or a dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //蓝牙
    static class LockHandler extends Handler {
        /**
         * Runs on the thread that built it in initUI and reads and writes the activity's fields
         * directly. Most unlock steps, retries and timeouts go through it in queue order.
         */
        LockingActivity activity;
        String logPath;
        String unlockFiled;
        String failedNotSure;

        public LockHandler(LockingActivity activity) {
            this.activity = activity;
            logPath = LockHandler.class.getSimpleName();
            unlockFiled = activity.getString(R.string.unlock_failed);
            failedNotSure = activity.getString(R.string.unlock_failed_not_sure);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Last countdown tick and the dialog buttons.
                case 0:
                    activity.finish();
                    break;
                case CHECK_SERVICE:
                    // Until services are discovered, ask to reconnect and check again in 2 s.
                    if (!activity.isfind) {
                        sendEmptyMessage(RECONECT);
                        sendEmptyMessageDelayed(CHECK_SERVICE, 2 * 1000);
                    }
                    break;
                case CHECK_LOCK:
                    // Each poll checks the lock once and re-queues itself CHECK_DELAY later with
                    // the same lock number. At 14 it shows the failure text and, once, the dialog.
                    if (activity.isunlock != null && activity.isunlock) return;
                    if (activity.check_times < 14) {

                        String denumber = (String) msg.obj;
                        activity.checkLockStatus(denumber);
                        Message message = obtainMessage();
                        message.what = CHECK_LOCK;
                        message.obj = msg.obj;
                        activity.check_times += 1;
                        activity.handler.sendMessageDelayed(message, CHECK_DELAY);
                    } else {
                        activity.mTvMsg.setText(unlockFiled);
                        if (activity.isShownDialog) {
                            activity.showChooseDialog(failedNotSure);
                            activity.isShownDialog = false;
                        }
                        activity.mTvSkip.setVisibility(View.VISIBLE);
                    }
                    break;

                case GET_TOKEN:
                    // 还未获取到token
                    if (activity.token == null) {
                        // getToken is sent every time; the CHECK_TOKEN watchdog is only scheduled
                        // on the first request of a connection.
                        activity.getToken(activity.key);
                        if (!activity.doGetToken) {
                            sendEmptyMessageDelayed(CHECK_TOKEN, RECHECK);
                            activity.doGetToken = true;
                        }
                    }
                    break;

                case UNLOCK:
                    // Reached by both UNLOCK and START_TIME messages; stops resending once
                    // isUnlockSucess is set.
                    if (!activity.isUnlockSucess) {
                        activity.unlock(activity.paswd, activity.key);
                    }
                    break;

                case CHECK_BN_PERMISION:
                    if (!activity.canBluetoothUnlock)
                        // 直接网络请求，获取蓝牙开锁权限
                        activity.getMacPermission(activity.url);

                    break;
                // 主流程中第一步
                case GET_MAC:
                    activity.getMac();
                    break;
                // 连接已开启，生成订单
                case CREATE_B_ORDER:
                    activity.createOrder();
                    break;
                case UPDATE_B_ORDER:
                    activity.updateOrder();
                    break;
                case B_LOCK_SUCESS:
                    activity.lockSucess();
                    break;
                case RECONECT:
                    if (activity.iscreateNOrder) return;
                    // Makes up to 8 connect attempts 3 s apart (about 24 s). While connected
                    // (CHECK_SERVICE still waiting for service discovery) a request only counts as
                    // an attempt. After that it falls back to the failure screen once an order is
                    // under way, and to network unlock otherwise.
                    if (activity.connectTimes < 8) {
                        activity.connectTimes += 1;
                        if (!activity.isBConnected) {
                            activity.connect(activity.mac);
                            sendEmptyMessageDelayed(RECONECT, 3 * 1000);
                        }
                    } else {
                        if (activity.isDelingUnlocking)
                            activity.unlockFaided(true);
                        else
                            activity.unlockFaided();
                    }
                    break;
                // After a token arrives, query the lock state; parseData handles the answer.
                case B_LOCK_STATE:
                    activity.getLockState(activity.key);
                    break;
                case INTERNET_UNLOCK:
                    // Permission requests gave up: falls back to network unlock if no order
                    // started.
                    activity.unlockFaided();
                    break;
                case UNLOCK_FAILED_TRUE:
                    activity.unlockFaided(true);
                    break;
                case CHECK_LOCK_NORESPONSE:
                    // One extra check after an HTTP failure; it does not count toward check_times.
                    if (activity.isunlock != null && activity.isunlock) return;
                    String denumber = (String) msg.obj;
                    activity.checkLockStatus(denumber);
                    break;
                case REMOVE_ORDER:
                    // Dropping the cached order id lets onDestroy close Bluetooth.
                    if (activity.mACache.getAsString(Config.p2_LogId) != null) {
                        Log.d("mTag", logPath + "移除蓝牙订单号");
                        activity.mACache.remove(Config.p2_LogId);
                    }
                    break;
                case CHECK_TOKEN:
                    // The first check comes 3 s after GET_TOKEN, and retries follow every 2 s.
                    // Checks at 3, 5 and 7 s resend the request, and the one at 9 s gives up: to
                    // the failure screen if an order exists, to network unlock otherwise. Nothing
                    // happens once the token is set.
                    if (activity.token == null) {
                        if (activity.gettoken_time < 3) {
                            //重新获取token
                            activity.gettoken_time += 1;
                            sendEmptyMessage(GET_TOKEN);
                            sendEmptyMessageDelayed(CHECK_TOKEN, CHECK_DELAY);
                        } else if (activity.gettoken_time >= 3) {
                            //网络开锁
                            if (activity.isDelingUnlocking)
                                activity.unlockFaided(true);
                            else
                                activity.unLocking(activity.url);
                        }
                    }
                    break;
                case UNLOCK_SUCESS:
                    activity.unlockSucess();
                    break;
                default:
                    // Countdown ticks 3, 2 and 1 from count().
                    activity.mTvSkip.setText(msg.what + "秒后自动跳转");
                    break;
            }

        }
    }

    private void intiBlueTooth() {
        initBLE();
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        // Asks for coarse location unless a Bluetooth unlock already succeeded.
        if (unlockstate == null || !unlockstate) refreshDevice();
    }

    private void unLocking(String mac, boolean isScan) {

        // Called after an order is created while disconnected. It marks the order so later
        // failures end on the failure screen, then reconnects through RECONECT using the mac
        // field.
        isDelingUnlocking = true;
        isSucess = false;
        handler.sendEmptyMessage(RECONECT);
    }

    private void lockSucess() {
    }

    private void connect(String mac) {
        // No connecting once network unlock has started, or while already connected.
        if (iscreateNOrder) return;
        if (isBConnected) return;

        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        if (bluetoothLeService != null && StringUtils.checkMac(mac)) {
            // Requires a bound service and a MAC that passes StringUtils.checkMac; closeTempt is
            // called before each connect.
            bluetoothLeService.closeTempt();
            bluetoothLeService.connect(mac);
        } else {

            // Without an order this falls back to network unlock. With one it shows the failure
            // screen, except that a null mac returns quietly.
            if (!isDelingUnlocking)
                unlockFaided();
            else {
                if (mac == null) return;
                unlockFaided(true);
            }
        }

    }

    private void initBLE() {
        if (handler != null) {
            // Both messages are handled only after initUI returns, in this order, so bindService
            // below is issued first and the permission and MAC requests then run alongside the
            // binding.
            handler.sendEmptyMessage(CHECK_BN_PERMISION);
            handler.sendEmptyMessage(GET_MAC);
        }
        bindService(new Intent(this, BluetoothLeService.class), connection, BIND_AUTO_CREATE);
    }

    private void refreshDevice() {
        // Request code 101; a grant only sets hasPermission.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
    }

    public void requestPermission(String[] permissions, int requestCode) {
        // If everything is already granted, permissionSuccess is called directly; otherwise only
        // the missing permissions are requested.
        REQUEST_CODE_PERMISSION = requestCode;
        if (checkPermissions(permissions)) {
            permissionSuccess(REQUEST_CODE_PERMISSION);
        } else {
            List<String> needPermissions = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), REQUEST_CODE_PERMISSION);
        }
    }

    private boolean checkPermissions(String[] permissions) {
        // Android 6.0 以下权限直接通过
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, and any denial shows the settings dialog.
        // An empty grantResults passes verifyPermissions.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION);
            } else {
                permissionFail(REQUEST_CODE_PERMISSION);
                showTipsDialog();
            }
        }
    }

    public void permissionSuccess(int requestCode) {
        if (requestCode == 101) {
            hasPermission = true;
        }
    }


    public void permissionFail(int requestCode) {
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is also requested again when the system says a rationale should be
            // shown.
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList;
    }

    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示对话框
     */
    private void showTipsDialog() {
        // Built once and reused. Confirm opens app settings and leaves the dialog up; cancel
        // stores riding_status "2", drops the dialog and finishes.
        if (canceBluetoothDialog == null) {
            canceBluetoothDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "提示信息", "当前应用缺少必要权限，该功能暂时无法使用。" + "如若需要，请单击【确定】按钮前往设置中心进行权限授权。", new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View view) {
                    switch (view.getId()) {
                        case R.id.btn_confirmd:
                            // 跳转到应用设置界面
                            startAppSettings();
                            break;
                        case R.id.btn_canceld:
                            mACache.put("riding_status", "2");
                            if (canceBluetoothDialog != null) {
                                canceBluetoothDialog.dismiss();
                                canceBluetoothDialog = null;
                            }
                            finish();
                            break;
                    }
                }
            });
        }
        canceBluetoothDialog.show();
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 开启蓝牙的请求结果
        if (requestCode == 1) {
            // Request code 1 is the enable request from onServiceConnected. If Bluetooth was
            // enabled the permission check runs again; if cancelled, the settings dialog shows.
            if (resultCode == RESULT_OK) {
                handler.sendEmptyMessage(CHECK_BN_PERMISION);
            } else {
                if (resultCode == RESULT_CANCELED) {
                    // 提示前往应用设置界面

                    showTipsDialog();

                }
            }
        }
    }

    public void getToken(byte[] key) {
        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        // Needs a bound service and the key from getMac. Without them it fails: to network unlock
        // before an order exists, to the failure screen after.
        if (bluetoothLeService == null || key == null) {
            if (isDelingUnlocking)
                unlockFaided(true);
            else
                unlockFaided();
            return;
        }
        bluetoothLeService.writeCharacteristic(gettoken, key);
    }


    private void parseData(String hex, final byte[] key) {

        if (handler == null) {
            return;
        }

        // Only the first 16 bytes of the reply are decrypted, and the dispatch below goes by the
        // hex prefix of the upper-cased result.
        byte[] decryBytes = HexUtils.hexStringToBytes(hex);
        byte[] b_decryBytes = new byte[16];
        System.arraycopy(decryBytes, 0, b_decryBytes, 0, 16);

        byte[] data = BluetoothLeService.Decrypt(b_decryBytes, key);
        String result = HexUtils.bytesToHexString(data).toUpperCase();
        if (result.startsWith("0602")) {
            if (data != null) {
                if (data.length == 16) {
                    if (token == null) token = new byte[4];
                    // Bytes 3 to 6 become the token; for example, a decrypted reply 06 02 04 A1 B2
                    // C3 D4 … gives token A1 B2 C3 D4, after which the lock state is queried.
                    if (data[0] == 0x06 && data[1] == 0x02) {
                        {
                            token[0] = data[3];
                            token[1] = data[4];
                            token[2] = data[5];
                            token[3] = data[6];
                            handler.sendEmptyMessage(B_LOCK_STATE);

                            roundView.startGrow(0.2f, 1000);
                        }
                    }
                }
            }
        } else if (result.startsWith("0202")) {
            if (!result.startsWith("020201ff")) {
                result.substring(6, 8);
            }
        } else if (result.startsWith("0502")) {
            // Under this prefix, 05020101 ends in the failure screen and any other value sets
            // isUnlockSucess.
            if (result.startsWith("05020101")) {
                unlockFaided(true);
            } else {
                isUnlockSucess = true;
                // Unless network unlock started, this caches the order id, lock number, key and
                // MAC and asks the server to update the order. With the order id cached, onDestroy
                // leaves the Bluetooth service open.
                if (!iscreateNOrder) {
                    mACache.put(Config.p2_LogId, orderNumber);
                    mACache.put("denumber", bluetoothLockNumber);
                    mACache.put("KEY", key);
                    mACache.put("MAC", mac);
                    //网络更新订单
                    handler.sendEmptyMessage(UPDATE_B_ORDER);
                    caulculateHelper.addSuccess();
                    Log.i(TAG, "parseData: success open rate " + caulculateHelper.openRate());
                }
            }
        } else if (result.startsWith("050F")) {
            // For 050F0101: with an order already created and a reconnect pending, START_TIME
            // sends the unlock command; with no order yet, CREATE_B_ORDER creates one; during
            // network unlock it only logs. Any other 050F value grows the ring by 1 - progress
            // and, outside network unlock, shows the failure screen.
            if (result.startsWith("050F0101")) {
                if (isCreateOrder && !iscreateNOrder && isDelingUnlocking) {
                    handler.sendEmptyMessage(START_TIME);
                } else {
                    if (!isCreateOrder && !iscreateNOrder) {
                        handler.sendEmptyMessage(CREATE_B_ORDER);
                    } else if (iscreateNOrder) {
                        Log.d("mtag", logPath + "检测到网络开锁暂未成功");
                    }
                }
            } else {
                if (roundView.getProgress() != 1f) {
                    roundView.startGrow(1 - roundView.getProgress(), 2000);
                }
                if (!iscreateNOrder) {
                    unlockFaided(true);
                }
            }
        } else if (result.startsWith("050D")) {
            // 050D0101 drops the cached order id. Any other 050D value sets isResetSucess and
            // sends START_TIME, which runs the unlock case.
            if (result.startsWith("050D0101")) {
                handler.sendEmptyMessage(REMOVE_ORDER);
            } else {

                isResetSucess = true;
                handler.sendEmptyMessage(START_TIME);
            }
        } else if (result.startsWith("0508")) {
            if (!result.startsWith("05080101")) {
                handler.sendEmptyMessage(B_LOCK_SUCESS);
            }
        } else if (result.startsWith("0505")) {
        } else if (result.startsWith("CB0503")) {

            // Answers with a command laid out like unlock(): password at bytes 3–8 and token at
            // bytes 9–12, with a different second byte.
            App.getInstance().getBluetoothLeService().writeCharacteristic(new byte[]{0x05, 0x04, 0x06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00}, key);

        }

    }

    private void unlock(byte[] paswd, byte[] key) {
        // Without password or key nothing is sent and no failure is shown.
        if (paswd == null || key == null) {
            return;
        }
        if (key != null && paswd != null) {
            BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
            if (bluetoothLeService != null) {
                // Three header bytes, paswd[0..5] at 3–8, the token at 9–12 and three zero bytes;
                // paswd needs at least six bytes and token must be set.
                sendDataBytes = new byte[]{0x05, 0x01, 0x06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00};
                bluetoothLeService.writeCharacteristic(sendDataBytes, key);
            } else {
                unlockFaided(true);
            }
        } else {
            unlockFaided(true);
        }

    }

    private void getLockState(byte[] key) {
        // The token goes at bytes 4–7 here; a missing key or service fails the same way as in
        // getToken.
        if (key != null) {
            BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
            if (bluetoothLeService != null) {
                sendDataBytes = new byte[]{0x05, 0x0E, 0x01, 0x01, token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                bluetoothLeService.writeCharacteristic(sendDataBytes, key);

                return;
            }
        }

        if (isDelingUnlocking)
            unlockFaided(true);
        else
            unlockFaided();

    }

    private void getWordState(byte[] key) {
    }

    private void reset(final byte[] key) {
        if (key == null) return;
        // Same layout as the state query with a different second byte.
        sendDataBytes = new byte[]{0x05, 0x0C, 0x01, 0x01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
        App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, key);
    }

    private void getMacPermission(String scanQRCode) {
        // Called from CHECK_BN_PERMISION with the scanned url; a null user id or code throws
        // instead of failing over.
        if (userId == null || scanQRCode == null)
            throw new RuntimeException("网络请求蓝牙权限，参数空指针");
        // 校验返回码，更新ui
        apiHelper.getBlueToothPermision(userId, scanQRCode, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                super.onApiCallback(response, model);
                if (response != null && response.isSuccessful() && model != null) {
                    if (Config.API_CODE_OK.equals(model.code)) {
                        // Granted: marks Bluetooth unlock allowed and connects right away if
                        // getMac has already filled mac. Otherwise the connection follows the
                        // device scan started by getMac.
                        roundView.startGrow(0.2f, 1000);
                        canBluetoothUnlock = true;

                        if (!TextUtils.isEmpty(mac)) {
                            if (App.getInstance().getBluetoothLeService() != null) {
                                App.getInstance().getBluetoothLeService().closeTempt();
                                App.getInstance().getBluetoothLeService().connect(mac);
                            }
                        }
                        return;
                    }
                }

                // A null response, an HTTP failure or no model ends in a toast and a retry below.
                // A model with another code shows a dialog, or for the first API_CODE_USED a
                // delayed retry, and stops here.
                if (response == null) {
                    toast(R.string.error_client);
                } else if (!response.isSuccessful()) {
                    toast(R.string.request_fail);
                } else if (model != null) {
                    if (Config.API_CODE_USED.equals(model.code)) {
                        // 降低检测权限的连接频率
                        if (!isShownUsed) {
                            handler.sendEmptyMessageDelayed(CHECK_BN_PERMISION, getResources().getInteger(R.integer.check_bluetooth_net_permision_used));
                            isShownUsed = true;
                        } else if (isShownDialog) {
                            showChooseDialog(model.codeMsg);
                            isShownDialog = false;
                        }
                    } else if (isShownDialog) {
                        showChooseDialog(model.codeMsg);
                        isShownDialog = false;
                    }
                    return;
                } else {
                    toast(R.string.no_data);
                }

                // 继续请求
                if (checkBluetoothNetPermision < getResources().getInteger(R.integer.check_bluetooth_net_permission_times)) {
                    handler.sendEmptyMessage(CHECK_BN_PERMISION);// 请求蓝牙开锁权限
                    checkBluetoothNetPermision++;
                } else {
                    handler.sendEmptyMessage(INTERNET_UNLOCK);// 多次获取权限失败，直接网络开锁
                }

            }
        });
    }

    private void getMac() {
        // Throws if the user id or lock number is missing; initUI sets the lock number before the
        // first GET_MAC.
        if (userId == null || bluetoothLockNumber == null)
            throw new NullPointerException("null pointer when get mac");
        apiHelper.getMac(userId, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<MacModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MacModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    // A successful response without a model is ignored.
                    if (model == null) {
                        return;
                    }
                    if (Config.API_CODE_OK.equals(model.code)) {
                        mac = model.getData().getMacaddress();
                        paswd = model.getData().getPass();
                        key = model.getData().getKey();
                        // 马上开启蓝牙扫描以马上找到并连接设备
                        if (App.getInstance().getBluetoothLeService() != null) {
                            // The scan only starts if the service is already bound; the device
                            // address is set before it starts.
                            App.getInstance().getBluetoothLeService().setmBluetoothDeviceAddress(mac);
                            App.getInstance().getBluetoothLeService().startScan();
                        }
                        roundView.startGrow(0.2f, 3000);
                    } else {
                        unlockFaided();
                    }
                } else {
                    // HTTP failures give up to 5 more requests while mac is still empty, 6 in all.
                    // After that the counter resets and the flow falls back through
                    // unlockFaided().
                    if (get_mac_times < 5) {
                        if (TextUtils.isEmpty(mac)) {
                            handler.sendEmptyMessage(GET_MAC);
                            get_mac_times += 1;
                        }
                    } else {
                        get_mac_times = 0;
                        unlockFaided();
                    }
                }
            }
        });
    }

    private void createOrder() {
        // Only one order is created: none of either kind may have started and no order id may be
        // cached. isCreateOrder is set before the request, so a second 050F0101 reply cannot send
        // another.
        if (!isCreateOrder && !iscreateNOrder && mACache.getAsString(Config.p2_LogId) == null) {
            isCreateOrder = true;
            apiHelper.createBluetoothOrder(userId, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BOderModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BOderModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (Config.API_CODE_OK.equals(model.code)) {
                            // On OK, the first order number is cached with the lock number and
                            // key. If connected, the unlock command goes out at once. If
                            // disconnected, unLocking(String, boolean) reconnects and the next
                            // 050F0101 state reply sends it. A null number shows the failure
                            // screen.
                            if (orderNumber == null) {
                                orderNumber = model.getData().getData();
                                mACache.put(Config.p2_LogId, orderNumber);
                                mACache.put("denumber", bluetoothLockNumber);
                                mACache.put("KEY", key);
                                if (orderNumber != null) {
                                    if (isBConnected) {
                                        unlock(paswd, key);
                                    } else {
                                        unLocking(mac, true);
                                    }
                                } else {
                                    unlockFaided(true);
                                }
                            } else {
                                Log.e("mTag", logPath + "order Number !=null" + " ," + "有生成过一个订单");
                            }
                        } else {
                            unlockFaided(true);
                        }
                    } else {
                        unlockFaided(true);
                    }
                }
            });
        }

    }

    private void updateOrder() {
        // Nothing is updated until createOrder has stored an order number. A 10000 reply ends in
        // unlockSucess, any other answer in the failure screen.
        if (orderNumber == null) return;
        apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    if (Config.API_CODE_OK.equals(model.code)) {
                        handler.sendEmptyMessage(UNLOCK_SUCESS);
                    } else {
                        unlockFaided(true);
                    }
                } else {
                    unlockFaided(true);
                }
            }
        });
    }

    private void unlockSucess() {
        // Bluetooth success: sets unlockstate, caches the lock number, posts the success event and
        // counts down to finish.
        mTvMsg.setText("开锁成功");
        unlockstate = true;
        mACache.put("denumber", bluetoothLockNumber);
        EventUtil.post(UNLOCKING_SUCCESS);
        count();
        mTvSkip.setVisibility(View.VISIBLE);
    }

    private void unlockFaided() {
        // Drops all pending steps, except while a network unlock runs (its CHECK_LOCK polling is
        // kept). Network unlock is tried only when neither kind of order has started, and
        // otherwise nothing more happens.
        if (handler!=null && !iscreateNOrder)
        handler.removeCallbacksAndMessages(null);
        if (!isCreateOrder && !iscreateNOrder) {
            caulculateHelper.addFailed();
            Log.i(TAG, "unlockFaided: open rate " + caulculateHelper.openRate());
            unLocking(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing handler first stops the countdown thread, the listener and parseData from
        // acting on a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        try {
            // On the network-only path intiBlueTooth never ran, so neither the receiver nor the
            // binding exists; the catches cover that.
            if (broadcastReceiver != null && !broadcastReceiver.getDebugUnregister()) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            // 广播未注册时忽略
        }

        try {
            if (connection != null) {
                unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            // 服务未绑定时忽略
        }
        // The service stays open while a Bluetooth order id is cached, as after a successful
        // Bluetooth unlock; otherwise it is closed.
        if (mACache.getAsString(Config.p2_LogId) == null)
            closeBluetooth();

        if (canceBluetoothDialog != null) {
            canceBluetoothDialog.dismiss();
        }
        if (unlockFieldDialog != null) {
            unlockFieldDialog.dismiss();
        }
        if (unlockHttpDelegate != null) {
            unlockHttpDelegate.hideDialog(null, "");
        }
    }

    public static void closeBluetooth() {
        // Clears the listener installed in onServiceConnected, then closes the service found
        // through App.
        BluetoothLeService service = App.getInstance().getBluetoothLeService();
        if (service != null) {
            service.setUnlockFailed(null);
            service.close();
        }
    }

    public class ToastRunnable implements Runnable {
        /**
         * One shared instance: setToast replaces the text, so a second setToast before the posted
         * run shows only the later text. Empty text shows nothing.
         */
        String toast = "";

        public void setToast(String toast) {
            this.toast = toast;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(toast))
                toast(toast);
        }
    }

    /**
     * Created in onCreate, before any Bluetooth callback can post it.
     */
    ToastRunnable toastRunnable;
}
