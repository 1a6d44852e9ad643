/*
 * Drives the checkout of a ride over Bluetooth. It takes the order, lock address, bike number, key
 * and amount from the launching intent, binds BluetoothService, scans for and connects to the
 * lock, and exchanges encrypted commands with it. Lock replies arrive as broadcasts, are decrypted
 * with the key and parsed in getBytes, which stores the session token and battery level and, once
 * the lock reports closed, asks for one location fix. That fix and the battery level go to the
 * server in finishOrder; a success reply stops the polling threads, clears cached ride data and
 * finishes with RESULT_OK. Fields such as device, gatt, characteristic and bleToken are shared
 * between the service callbacks, the receiver and the button handler, so each step checks what is
 * already set before acting.
 */
package com.obroro.baike.controller.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.obroro.baike.App;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.bluetooth.BluetoothHelper;
import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.obroro.baike.controller.bluetooth.SampleGattAttributes;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.main.MainActivity;
import com.obroro.baike.controller.map.CustomAlertDialog;
import com.obroro.baike.controller.map.LocationTask;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.map.OnLocationGetListener;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.PositionEntity;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.GCJ2WGS;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;
import com.obroro.baike.util.SystemInfo;
import com.obroro.baike.util.WindowInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import quasato.yuxi.com.bluelab.interfaces.IServiceCallBack;
import quasato.yuxi.com.bluelab.services.BluetoothService;
import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import quasato.yuxi.com.bluelab.utils.quote.EncryptUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 蓝牙骆驼车辆结账Activity
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_close_account_by_bluetooth)
public class CloseAccountActivity extends BaseBackActivity implements View.OnClickListener, IServiceCallBack {

    private String orderNumber;        //订单
    protected String mac;
    private String bikeNumber;        //骆驼车车身号
    /**
     * Byte key from the intent; it decrypts every lock reply in the receiver and is passed with
     * each command sent through BluetoothHelper.
     */
    private byte[] key;
    private static final int CLOSE_ACCOUNT = 19;
    private LinearLayout dialogLayout = null;
    private RelativeLayout relativeDialog = null;
    private TextView tvAmount = null;
    private Button buttonClose = null;
    /**
     * Request code matched in onRequestPermissionsResult to resume getLocation once fine location
     * is granted.
     */
    final int REQUEST_FINE_LOCATION = 105;
    String TAG = CloseAccountActivity.class.getSimpleName();
    String userId;
    CustomAlertDialog alertDialog;
    MyCustomDialog locationDialog;

    /**
     * 定位帮助类对象
     */
    LocationTask locationTask;
    /**
     * 位置信息
     */
    LatLng location;
    /**
     * Battery level sent with the checkout; it stays 0 unless a battery reply with a level from 0
     * to 100 arrives.
     */
    int bat;
    BStatusThread bStatusThread;
    BluetoothThread bluetoothThread;
    BluetoothDevice device;
    MyHandler handler;
    /**
     * Four-byte session token taken from the lock's 0x06 0x02 reply; while it is null the
     * handshake from sendFirst is sent instead of other commands, and saveBluetoothGatt resets it
     * on every new GATT.
     */
    byte[] bleToken;
    /**
     * Set only after the server accepts the checkout; it blocks startConnect and the reconnect in
     * onCanSendOrder, and makes onConnected return false.
     */
    boolean isFinish;
    /**
     * Filled by the service callbacks saveBluetoothGatt and getWriteCharacteristic; characteristic
     * can also be filled from getBytes.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    /**
     * Sets up views, dialogs and the location helper, closes any BluetoothLeService the App holds,
     * registers for the service broadcasts and binds BluetoothService, then reads the launch data.
     */
    @AfterViews
    protected void initUi() {
        StatusUtil.setStatus(this, -1, true);
        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        if (bluetoothLeService!=null){
            bluetoothLeService.close();
        }

        MainActivity.receiveInfo=false;
        mACache=ACache.get(getApplicationContext());
        dialogLayout = (LinearLayout) findViewById(R.id.dialog_close_account_failed);
        tvAmount = (TextView) findViewById(R.id.tv_close_account_amount);
        findViewById(R.id.tv_known).setOnClickListener(this);
        buttonClose = (Button) findViewById(R.id.bt_close_account);
        relativeDialog = (RelativeLayout) findViewById(R.id.relativeLayout_dialog);
        WindowInfo mWindowInfo = SystemInfo.getInstance(getApplicationContext())
                .getWindowInfo();
        screenHeight = mWindowInfo.getHeight();
        screenWidth = mWindowInfo.getWidth();
        buttonClose.setOnClickListener(this);
        handler = new MyHandler(this);
        locationTask = new LocationTask(this);
        alertDialog = new CustomAlertDialog(this, "");
        // The confirm button asks for fine location on Android 6.0 and later; any other button
        // shows the failure toast and closes the Bluetooth service.
        locationDialog = new MyCustomDialog(this, getString(R.string.permission_notice), getString(R.string.need_location), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                if (view.getId() == R.id.btn_confirmd) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_FINE_LOCATION);
                    }

                } else {
                    toast(R.string.failed_close_account);
                    bluetoothService.close();
                }

            }
        });
        // Only the BYTE and INFO actions are handled in the receiver; the other two are registered
        // but fall through its switch.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfaces.INTENT_ON_SEND_ORDER");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesINFO");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesBYTE");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesERROR");
        registerReceiver(receiver, intentFilter);
        Intent intent = new Intent(this, BluetoothService.class);
        // Binding is asynchronous: bluetoothService stays null until onServiceConnected, which is
        // also where the first scan starts.
        bindService(intent, connection, BIND_AUTO_CREATE);
        Intent newIntent = getIntent();
        // All six extras are required; if any is missing a RuntimeException is thrown and the
        // activity cannot run.
        if (newIntent.hasExtra(CamelBikeFragment.intentOrderNumber) && newIntent.hasExtra(CamelBikeFragment.intentMac)
                && newIntent.hasExtra(CamelBikeFragment.intentBikeNumber) && newIntent.hasExtra(CamelBikeFragment.intentKey)
                && newIntent.hasExtra(CamelBikeFragment.intentAmount)
                && newIntent.hasExtra(CamelBikeFragment.intentUerId)) {
            tvAmount.setText(newIntent.getStringExtra(CamelBikeFragment.intentAmount));
            orderNumber = newIntent.getStringExtra(CamelBikeFragment.intentOrderNumber);
            mac = newIntent.getStringExtra(CamelBikeFragment.intentMac);
            bikeNumber = newIntent.getStringExtra(CamelBikeFragment.intentBikeNumber);
            key = newIntent.getByteArrayExtra(CamelBikeFragment.intentKey);
            userId = newIntent.getStringExtra(CamelBikeFragment.intentUerId);
        } else {
            throw new RuntimeException(CloseAccountActivity.class.getSimpleName() + "intent param is null ");
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        final int id = v.getId();
        // The button is disabled for 3000 ms so repeated taps do not start overlapping scans or
        // commands; one Runnable is created once and reused to re-enable it.
        if (id == buttonClose.getId()) {
            close();
            v.setEnabled(false);
            if (handler != null) {
                if (enableButton == null) {
                    enableButton = new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    };
                }
                handler.postDelayed(enableButton, 3000);
            }
        }
        if (id == R.id.tv_known) {
            dialogLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the next step from how far the connection has got. With no device yet it scans for
     * mac; with a connected device and both gatt and characteristic it sends the lock-status check
     * if a token and key exist, otherwise the handshake; with a connected device but no gatt or
     * characteristic it drops the GATT and reconnects. A known device that is not connected gets
     * no action here.
     */
    public void close() {
        if (device == null) {
            if (!TextUtils.isEmpty(mac)) {
                bluetoothService.startScan(mac);
                alertDialog.setDialogShowMessage(this, getString(R.string.bluetooth_scanning));
                alertDialog.show();
            }

        } else {
            if (bluetoothService.getManager().getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                if (gatt != null && characteristic != null) {
                    if (bleToken != null && key != null) {
                        BluetoothHelper.checkLockStatus(bleToken, key, gatt, characteristic);
                    } else {
                        BluetoothHelper.sendFirst(characteristic, gatt, key);
                    }
                } else {
                    Log.i(TAG, "close: gatt or characteristic null");
                    bluetoothService.clearGatt();
                    bluetoothService.startConnect(device);
                    alertDialog.setDialogShowMessage(this, getString(R.string.bluetooth_connecting));
                    alertDialog.show();
                }


            }


        }

    }


    protected Runnable enableButton;
    protected BluetoothService bluetoothService;
    /**
     * Configures the bound service with the service, write and read UUIDs, starts the
     * connection-state thread, creates the adapter thread (whose constructor starts it) and
     * registers this activity for callbacks before any scan.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BluetoothService.BlueBinder) {
                bluetoothService = ((BluetoothService.BlueBinder) service).getService();
                bluetoothService.init(SampleGattAttributes.bltServerUUID);
                bluetoothService.setWriteUUid(SampleGattAttributes.writeDataUUID);
                bluetoothService.setReadUUid(SampleGattAttributes.readDataUUID);
                bStatusThread = new BStatusThread(bluetoothService.getManager(), handler);
                bStatusThread.start();
                bluetoothThread = new BluetoothThread(bluetoothService, handler);
                bluetoothService.setServiceCallBack(CloseAccountActivity.this);
                boolean getLocationPermission = false;
                // Scanning begins only for a mac that passes StringUtils.checkMac and, on Android
                // 6.0 and later, when coarse or fine location is granted; otherwise the first scan
                // waits for the button to call close.
                if (StringUtils.checkMac(mac)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // no location permission: do not scan
                        } else {
                            getLocationPermission = true;
                        }
                    } else {
                        getLocationPermission = true;
                    }
                    if (getLocationPermission) {
                        startScan();

                    }


                }


            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Reached through findDevice when the scan reports the lock; the device is handed to the state
     * thread so it records the current GATT state as its baseline, then a connection is started.
     */
    protected void onScanned(BluetoothDevice device) {
        this.device = device;
        bStatusThread.setDevice(device);
        startConnect();
    }

    protected void startConnect() {
        // No connection is started once the order has been settled.
        if (!isFinish) {
            bluetoothService.startConnect(device);
            alertDialog.setDialogShowMessage(this, getString(R.string.bluetooth_connecting));
            alertDialog.show();
        }

    }

    protected void startScan() {
        bluetoothService.startScan(mac);
        // The scan is started even on a destroyed activity; only the dialog is skipped then.
        if (!isDestroyed()) {
            alertDialog.setDialogShowMessage(this, getString(R.string.bluetooth_scanning));
            alertDialog.show();
        } else {
            Log.w(TAG, "onServiceConnected: have destroyed");
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {
                // Encrypted lock reply: decrypted with key and parsed in getBytes; a missing extra
                // or a null decrypt result is dropped.
                case "quasato.yuxi.com.bluelab.interfacesBYTE":
                    byte[] ecrypt = intent.getByteArrayExtra("info");
                    if (ecrypt != null) {
                        byte[] info = EncryptUtil.decrypt(ecrypt, key);
                        if (info != null) {
                            getBytes(info);
                        }
                    }

                    break;
                case "quasato.yuxi.com.bluelab.interfacesINFO":
                    String message = intent.getStringExtra("info");
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    // Only one fixed message text leads to onCanSendOrder; any other info text is
                    // ignored.
                    switch (message) {
                        case "\u5df2\u7ed1\u5b9a\u60a8\u7684\u8bbe\u5907\uff01":
                            onCanSendOrder();
                            break;

                    }
                    break;


            }


        }
    };

    /**
     * Called for the matching INFO message. Without a write characteristic it drops the GATT and
     * reconnects unless the order is finished; with one but no token yet it sends the handshake;
     * with both it does nothing.
     */
    void onCanSendOrder() {
        if (characteristic == null) {
            Log.w(TAG, "onCanSendOrder: characteristic is null");
            bluetoothService.clearGatt();
            if (device != null && !isFinish) {
                bluetoothService.startConnect(device);
            }

        } else if (bleToken == null) {
            BluetoothHelper.sendFirst(characteristic, gatt, key);
        }

    }

    /**
     * Parses a decrypted reply by its first bytes, dropping replies shorter than 4 bytes. Three
     * kinds are read: 0x06 0x02 is the handshake, 0x02 0x02 0x01 the battery level, and 0x05
     * followed by the byte from BluetoothUtil.intToByte(15) and 0x01 the lock status.
     */
    void getBytes(byte[] info) {
        if (info == null || info.length < 4) {
            return;
        }
        if (info[0] == 0x06 && info[1] == 0x02) {
            if (info.length < 7) {
                return;
            }
            // The token is bytes 3 to 6: for a reply {0x06,0x02,x,0x1A,0x2B,0x3C,0x4D} bleToken
            // becomes {0x1A,0x2B,0x3C,0x4D}; the length check above guarantees index 6 exists.
            bleToken = new byte[]{info[3], info[4], info[5], info[6]};
            if (characteristic == null) {
                // Falls back to the second characteristic the service reports for gatt when no
                // write characteristic was delivered.
                characteristic = bluetoothService.getCharacteristics(gatt)[1];
            }
            // The new token is used at once to ask for the battery level, whose reply lands in the
            // branch below.
            BluetoothHelper.getBattery(bleToken, key, characteristic, gatt);

        } else if (info[0] == 0x02 && info[1] == 0x02 && info[2] == 0x01) {
            // Masking with 255 reads the byte as unsigned: 0x50 gives 80 and is kept, while a byte
            // of -56 gives 200 and is ignored, leaving bat unchanged.
            int level = info[3] & 255;
            if (level >= 0 && level <= 100) {
                bat = level;
            }
            // The battery reply ends the connection phase, so the progress dialog is closed here.
            toast(R.string.bluetooth_ready);
            alertDialog.dismiss();

        } else if (info[0] == 0x05 && info[1] == BluetoothUtil.intToByte(15) && info[2] == 1) {
            // A status byte of 1 means the lock reports closed; only then does checkout continue
            // by locating.
            if (info[3] == 1) {
                toast(R.string.bluetooth_lock_close);
                getLocation();

            } else {
                // Any other status shows the failure panel if it is not already visible; its
                // layout params are built once and then kept.
                if (dialogLayout.getVisibility() != View.VISIBLE) {
                    if (param == null) {
                        int height = (int)getResources().getDimension(R.dimen.close_count_failed_dialog_height);
                        int width = (int) getResources().getDimension(R.dimen.close_count_failed_dialog_width);
                        param = new LinearLayout.LayoutParams(width, height);
                        // The margins centre the panel: with a 1920 px screen height and a 600 px
                        // panel, topMargin is 960 - 300 = 660.
                        param.topMargin=screenHeight/2-height/2;
                        param.leftMargin=screenWidth/2-width/2;
                        relativeDialog.setLayoutParams(param);
                    }
                    dialogLayout.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Cached layout for the failure panel; screenWidth and screenHeight are filled in initUi.
     */
    LinearLayout.LayoutParams param=null;
    int screenWidth;
    int screenHeight;
    /**
     * On Android 6.0 and later without fine location it only shows locationDialog, and the flow
     * resumes from onRequestPermissionsResult. Otherwise it requests one location fix and shows a
     * locating dialog; the fix triggers finishOrder.
     */
    void getLocation() {
        int getLocationPermission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                getLocationPermission = 1;
                locationDialog.show();
            } else {
                Log.i(TAG, "getLocation: have fine location permission");
            }
        }
        if (getLocationPermission == 0) {
            locationTask.setOnLocationGetListener(new OnLocationGetListener() {
                @Override
                public void onLocationGet(PositionEntity info) {
                    // A null position is ignored, leaving the locating dialog shown.
                    if (info == null) {
                        return;
                    }
                    Log.i(TAG, "onLocationGet: loction tyoe " + info.locationType);
                    double loc[];
                    // The position is passed through GCJ2WGS.transform, then rounded to at most
                    // six decimals. For example, 31.2304567 becomes 31.230457 (with a point in
                    // any locale, as parseDouble reads it).
                    loc = GCJ2WGS.transform(info.latitue, info.longitude);
                    DecimalFormat decimalFormat = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
                    String[] location = new String[2];
                    location[0] = decimalFormat.format(loc[0]);
                    location[1] = decimalFormat.format(loc[1]);
                    CloseAccountActivity.this.location = new LatLng(Double.parseDouble(location[0]),
                            Double.parseDouble(location[1]));
                    alertDialog.dismiss();
                    finishOrder();
                }

                @Override
                public void onRegecodeGet(PositionEntity info) {

                }
            });
            locationTask.startSingleLocate();
            alertDialog.setDialogShowMessage(this, getString(R.string.locating));
            alertDialog.show();
        }
    }

    //结账
    void finishOrder() {
        // Nothing is sent until getLocation has set a location; the request carries user, order,
        // bike number, coordinates and battery level.
        if (location != null) {
            apiHelper.finishBlueOrder(userId, orderNumber, bikeNumber, location.latitude, location.longitude, bat,
                    getHttpUIDelegate(), getString(R.string.process_closing), new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel response) {
                            super.onApiCallback(httpResponse, response);
                            // Only a successful HTTP response whose code equals Config.API_CODE_OK
                            // counts as settled; any other reply leaves the screen open so the
                            // button can start another attempt.
                            if (httpResponse.isSuccessful() && response != null && Config.API_CODE_OK.equals(response.code)) {
                                toast(R.string.success_close_account);
                                // isFinish is set before the service is closed, so later callbacks
                                // do not reconnect.
                                isFinish = true;
                                bluetoothService.close();
                                // Drops the cached ride entries under these three keys.
                                mACache.remove(Config.p2_LogId);
                                mACache.remove("denumber");
                                mACache.remove("KEY");
                                if (bluetoothThread != null) {
                                    bluetoothThread.setContinue(false);
                                }
                                if (bStatusThread != null) {
                                    bStatusThread.setContinue(false);
                                }
                                // Pending work, such as the button re-enable, is cleared before
                                // the delayed finish is posted, so only the finish stays queued.
                                handler.removeCallbacksAndMessages(null);
                                setResult(RESULT_OK);
                                // The result is set now and the activity finishes 1000 ms later,
                                // after the success toast.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {


                                        finish();
                                    }
                                }, 1000);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen whenever CamelBikeFragment reports no ride in progress, including on
        // the first resume.
        if (!CamelBikeFragment.isRiding) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_FINE_LOCATION) {
            // Only a grant of fine location restarts getLocation; a denial does nothing here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i(TAG, "onRequestPermissionsResult: get fine location success");
                getLocation();


            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what initUi and onServiceConnected set up: the GATT, receiver, service binding,
        // both threads, queued handler work and the location helper.
        super.onDestroy();
        if (bluetoothService != null) {
            bluetoothService.clearGatt();
        }

        unregisterReceiver(receiver);
        unbindService(connection);
        if (bluetoothThread != null) {
            bluetoothThread.setContinue(false);
        }
        if (bStatusThread != null) {
            bStatusThread.setContinue(false);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        locationTask.stopLocate();
        locationTask.onDestroy();
        locationTask = null;
    }

    @Override
    public boolean onConnected() {
        // Returned to the service on connection; false once the order has been settled.
        return !isFinish;
    }

    @Override
    public void getWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Write characteristic used by close, onCanSendOrder and getBytes.
        this.characteristic = characteristic;
    }

    @Override
    public void getReadCharacteristic(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void findDevice(BluetoothDevice device) {
        onScanned(device);
    }

    @Override
    public void saveBluetoothGatt(BluetoothGatt gatt) {
        // A new GATT invalidates the token, so the next command is the handshake from sendFirst.
        bleToken = null;
        this.gatt = gatt;
    }

    /**
     * Receives the messages posted by both polling threads on the thread that created it in
     * initUi. It only logs adapter changes; connection-state messages are read without further
     * action.
     */
    public static class MyHandler extends Handler {

        public MyHandler(CloseAccountActivity activity) {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BluetoothThread.BLUETOOTH_STATUS_CHANGE:
                    boolean currentStatus = (boolean) msg.obj;
                    Log.i(CloseAccountActivity.class.getSimpleName(), "handleMessage: current adapter status " + currentStatus);
                    break;
                case BStatusThread.STATUS_CHANGED:
                    int status = msg.arg1;
                    int statusBefore = msg.arg2;
                    switch (status) {
                        case BluetoothProfile.STATE_CONNECTING:
                            break;


                    }
                    break;


            }
        }
    }

    /**
     * Polls the adapter every 3000 ms while isContinue holds and posts BLUETOOTH_STATUS_CHANGE
     * with the new enabled flag when it differs from the last one seen. The constructor records
     * the current state and starts the thread itself, so callers must not call start again.
     */
    static class BluetoothThread extends Thread {
        static final int BLUETOOTH_STATUS_CHANGE = 26;
        public BluetoothThread(BluetoothService bluetoothService, Handler handler) {
            this.bluetoothService = bluetoothService;
            this.handler = handler;
            status = bluetoothService.isBluetoothEnabled();
            isContinue = true;
            start();
        }
        private Handler handler;

        boolean isContinue;
        private BluetoothService bluetoothService;
        boolean status;

        @Override
        public void run() {

            while (isContinue) {
                if (status != bluetoothService.isBluetoothEnabled()) {
                    // Flipping keeps status in step with the adapter, so each change is posted
                    // once rather than on every pass.
                    status = !status;
                    // report the new adapter state
                    handler.obtainMessage(BLUETOOTH_STATUS_CHANGE, status).sendToTarget();

                }

                try {
                    // An interrupt is only logged; the loop goes on while isContinue holds.
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Cleared in finishOrder and onDestroy; the loop ends after its current sleep.
         */
        public void setContinue(boolean aContinue) {
            isContinue = aContinue;
        }
    }

    /**
     * While isContinue holds, it compares the device's GATT connection state with the last
     * recorded one every 3000 ms, posting STATUS_CHANGED with the new state in arg1 and the
     * previous one in arg2. The caller starts it, and it posts nothing until setDevice supplies a
     * device.
     */
    static class BStatusThread extends Thread {
        static final int STATUS_CHANGED = 63;
        public BStatusThread(BluetoothManager manager, Handler handler) {
            this.manager = manager;
            this.handler = handler;
        }

        int currentStatus;
        Handler handler;
        BluetoothManager manager;

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            // The baseline is read as the device is stored, so only a later change is reported.
            currentStatus = manager.getConnectionState(device, BluetoothProfile.GATT);
            this.device = device;
        }

        BluetoothDevice device;
        boolean isContinue;

        @Override
        public void run() {
            while (isContinue) {
                if (device != null && manager != null && handler != null) {
                    int status = manager.getConnectionState(device, BluetoothProfile.GATT);
                    if (status != currentStatus) {
                        handler.obtainMessage(STATUS_CHANGED, status, currentStatus).sendToTarget();
                        currentStatus = status;
                    }


                }
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isContinue() {
            return isContinue;
        }

        /**
         * Cleared in finishOrder and onDestroy to end the loop.
         */
        public void setContinue(boolean aContinue) {
            isContinue = aContinue;
        }
    }


}
