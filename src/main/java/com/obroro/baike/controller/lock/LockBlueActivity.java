/*
 * Runs the bike unlock over Bluetooth LE as a sequence of steps. After the server grants Bluetooth
 * access, it checks runtime permissions, adapter state and MAC format, scans, and connects through
 * the bound BluetoothService. Broadcasts from that service then drive an encrypted exchange:
 * handshake token, battery read, server order creation, unlock command, unlock reply and order
 * update. The field step records progress and is read by the service callbacks, the broadcast
 * receiver and onDestroy. The connection is handed back to the caller as the activity result.
 */
package com.obroro.baike.controller.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obroro.baike.App;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.FloatingWindowActivity;
import com.obroro.baike.controller.bluetooth.BluetoothHelper;
import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.obroro.baike.controller.bluetooth.SampleGattAttributes;
import com.obroro.baike.controller.bluetooth.StatusHelper;
import com.obroro.baike.controller.main.MainActivity;
import com.obroro.baike.controller.map.CustomAlertDialog;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BOderModel;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.MacModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;
import com.obroro.baike.util.WindowInfo;
import com.obroro.baike.view.RoundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quasato.yuxi.com.bluelab.interfaces.IServiceCallBack;
import quasato.yuxi.com.bluelab.services.BluetoothService;
import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import quasato.yuxi.com.bluelab.utils.quote.EncryptUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Depends on initUi running first: it creates handler, scanningThread and alertDialog, registers
 * the receiver and binds the service. Most methods below read those without null checks.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_unlocking)
public class LockBlueActivity extends FloatingWindowActivity implements IServiceCallBack{
    private String TAG = LockBlueActivity.class.getSimpleName();
    @ViewById(R.id.tv_msg)
    TextView mTvMsg;
    @ViewById(R.id.tv_skip)
    TextView mTvSkip;
    RoundView roundView;
    String bikeNumber;
    String orderId;
    /**
     * Dialog texts, loaded once in initUi so later callbacks do not resolve resources again.
     */
    String failedTitle, failedGetBattery, scanning;
    protected BluetoothGatt gatt;
    private BluetoothDevice device;
    MyCustomDialog failedDialog;
    /**
     * Reused by getPermissionMap for each permission result, so each call clears what the previous
     * call stored.
     */
    HashMap<String, Integer> resultMap;
    /**
     * Request code for requestPermissions in connectBluetooth; onRequestPermissionsResult ignores
     * every other code.
     */
    final int REQUEST_DENIED = 10;
    /**
     * Filled by checkConnectPermission and read again in onRequestPermissionsResult to decide
     * which denial to report, so it must not be cleared between the request and its result.
     */
    protected List<String> connectPermissionDenied = new ArrayList<>();
    protected final int REQUEST_BLUETOOTH_ENABLE_WHEN_SCAN = 23;
    protected final int REQUEST_BLUETOOTH_ENABLE_WHEN_CONNECT = 24;
    /**
     * Gets the service and target MAC in startScan; findDevice stops it and sets it to null, and
     * startScan recreates it if needed.
     */
    ScanningThread scanningThread;
    CustomAlertDialog alertDialog;
    protected BluetoothService bluetoothService;
    MacModel.Data macModel;
    public static final String KEY_MAC_INFO = "mac_info";
    /**
     * Four bytes copied from the decrypted handshake reply; later used for the battery and unlock
     * commands and as the key under which the connection is saved.
     */
    byte[] token;
    /**
     * Set to null in onDestroy; the Bluetooth callbacks check for null to tell that the screen is
     * gone.
     */
    MyHandler handler;
    /**
     * Runs the countdown from count(): a non-zero what shows the seconds left in mTvSkip, and 0
     * closes the activity.
     */
    public static class MyHandler extends Handler {
        LockBlueActivity activity;
        public MyHandler(LockBlueActivity activity){
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0) {
                activity.finish();
            }else{
                activity.mTvSkip.setText(msg.what+"秒后自动跳转");
            }
        }
    }

    /**
     * Configures the bound service with the lock's service, read and write UUIDs and this activity
     * as callback, then calls init. It starts connecting only if the server permission reply has
     * already set step to STEP_NOT.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service!=null&&service instanceof BluetoothService.BlueBinder){
                bluetoothService = ((BluetoothService.BlueBinder)service).getService();
                bluetoothService.setServiceUuid(SampleGattAttributes.bltServerUUID);
                bluetoothService.setReadUUid(SampleGattAttributes.readDataUUID);
                bluetoothService.setWriteUUid(SampleGattAttributes.writeDataUUID);
                bluetoothService.setServiceCallBack(LockBlueActivity.this);
                bluetoothService.init(SampleGattAttributes.bltServerUUID);
                // The scanning thread may be created before the bind completes, so it gets the
                // service here as well as in startScan and onResume.
                if (scanningThread!=null){
                    scanningThread.setBluetoothService(bluetoothService);
                }
                // step starts at -1, so a bind that finishes before the permission reply does not
                // connect. checkMacPermission then starts the connection itself.
                if (step==STEP_NOT){
                    connectBluetooth();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService=null;
        }
    };
    /**
     * Progress marker: -1 before permission, STEP_NOT ready to scan/connect, STEP_CONNECT
     * connecting, STEP_BATTERY token received and battery requested, STEP_UPDATE unlocked and
     * order updated.
     */
    int step=-1;
    final static int STEP_NOT = 0;
    final static int STEP_CONNECT = 1;
    final static int STEP_BATTERY = 2;
    final static int STEP_UPDATE = 4;

    protected BluetoothGattCharacteristic characteristic;

    /**
     * Prepares the screen and starts two independent async paths: the service bind and the
     * permission request for the bike number from the "url" extra. Whichever finishes last calls
     * connectBluetooth.
     */
    @AfterViews
    void initUi(){
        MainActivity.receiveInfo =false;
        StatusUtil.setStatus(this,getResources().getColor(R.color.input_no_bg),false);
        // Closes the app-wide LE service from App before this screen binds its own
        // BluetoothService.
        BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        failedTitle = getString(R.string.unlock_failed);
        scanning = getString(R.string.process_scanning);
        failedGetBattery = getString(R.string.failed_get_battery);
        roundView = (RoundView) findViewById(R.id.round_view);
        mACache = ACache.get(this);
        userId = userPreferences.userId().get();
        scanningThread=new ScanningThread();
        WindowInfo info = new WindowInfo(this);
        // Sizes the root layout to the window width and height reported by WindowInfo.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(info.getWidth(), info.getHeight());
        findViewById(R.id.activity_locking).setLayoutParams(params);
        handler = new MyHandler(this);
        // The receiver is registered before binding, so broadcasts sent as soon as the service
        // starts are not missed. onDestroy unregisters it and unbinds.
        registerReceiver(receiver,getIntentFilter());
        bindService(new Intent(this, BluetoothService.class),connection, Context.BIND_AUTO_CREATE);
        roundView.startRotate(1000);
        Intent intent = getIntent();
        if (intent.hasExtra("url")){
            bikeNumber = intent.getStringExtra("url");
            // Without a non-empty bike number nothing is requested, step stays -1, and the connect
            // flow never starts.
            if (!TextUtils.isEmpty(bikeNumber)){
                checkMacPermission(bikeNumber);
            }
        }
        // The lock's MAC, key and password come from this extra. The permission callback only
        // proceeds when it is non-null.
        if (intent.hasExtra(KEY_MAC_INFO)){
            macModel = (MacModel.Data) intent.getSerializableExtra(KEY_MAC_INFO);
        }

        alertDialog=new CustomAlertDialog(this, "");
        alertDialog.setCancelable(true);
        // Cancelling the progress dialog while still scanning (step STEP_NOT) is reported as no
        // device found. Cancelling in later steps just closes the dialog.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (step == STEP_NOT&&bluetoothService!=null&&bluetoothService.isScanning())
                    showFailedDialog(getString(R.string.bluetooth_scanning_not_find));
            }
        });
    }

    /**
     * The three bluelab "interfaces" actions carry bytes, info text and errors from the Bluetooth
     * service in the "info" extra. The adapter state change lets onReceive resume or fail when
     * Bluetooth is toggled.
     */
    protected IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter("quasato.yuxi.com.bluelab.interfacesBYTE");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesINFO");
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfacesERROR");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("quasato.yuxi.com.bluelab.interfaces.INTENT_ON_SEND_ORDER");
        return intentFilter;
    }

    /**
     * Points the scanning thread at the lock's MAC and the current service, then shows the
     * scanning message. A device match comes back through findDevice.
     */
    protected void startScan(){
        Log.i(TAG, "startScan: ");
        if (scanningThread!=null){
            scanningThread.setBluetoothService(bluetoothService);
            scanningThread.setMac(macModel.getMacaddress());
        }else {
            Log.i(TAG, "connectBluetooth: recreate scan thread");
            scanningThread=new ScanningThread();
            scanningThread.setBluetoothService(bluetoothService);
            scanningThread.setMac(macModel.getMacaddress());
        }
        if (alertDialog !=null){
            alertDialog.setDialogShowMessage(this,scanning);
            alertDialog.show();
        }
    }

    /**
     * Reached from findDevice once the scan matches the MAC.
     */
    protected void onScanned(){
        connect();
    }

    /**
     * Acts on the service's connection state for the found device. Only a DISCONNECTED device
     * while step is STEP_NOT starts a connection and advances to STEP_CONNECT; every other state
     * only shows a message. UI work is posted through handler, which was created on the main
     * thread in initUi, because this can run from a service callback.
     */
    public void connect(){
        int connectionState = bluetoothService.isConnected(device);
        if(connectionState==BluetoothProfile.STATE_CONNECTING) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast(R.string.bluetooth_connecting);
                    alertDialog.setDialogShowMessage(LockBlueActivity.this, getString(R.string.bluetooth_connecting));
                    alertDialog.show();
                }
            });
        }else if(connectionState==BluetoothProfile.STATE_DISCONNECTING) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                toast(R.string.bluetooth_disconnecting);
                alertDialog.setDialogShowMessage(LockBlueActivity.this, getString(R.string.bluetooth_disconnecting));
                alertDialog.show();
                }
            });
        }else if(connectionState==BluetoothProfile.STATE_DISCONNECTED) {
            // The step check keeps a repeated scan result from starting a second connect once one
            // is in progress.
            if (step==STEP_NOT) {
                step = STEP_CONNECT;
                bluetoothService.startConnect(device);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        roundView.startGrow(0.3f, 5000);
                        alertDialog.setDialogShowMessage(LockBlueActivity.this, getString(R.string.bluetooth_connecting));
                        alertDialog.show();
                    }
                });
            }else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast(R.string.bluetooth_disconnected);
                        Log.i(TAG, "run: step : " + step);
                    }
                });
            }
        }else if(connectionState==BluetoothProfile.STATE_CONNECTED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast(R.string.bluetooth_connected);
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            StatusUtil.statusBarImmersive(this, true);
        }
    }
    /**
     * On Lollipop and later the status bar height is added to the window height reported by
     * WindowInfo; older versions use the window height alone.
     */
    @Override
    protected int getHeight() {
        if (windowInfo == null) {
            windowInfo = new WindowInfo(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return windowInfo.getHeight() + StatusUtil.getStatusHeight(this);
        }else {
            return windowInfo.getHeight();
        }
    }

    /**
     * Once the server has created the order, back navigation is refused with a toast. This keeps
     * the user from leaving between order creation and the unlock reply.
     */
    @Override
    protected void back() {
        if (isCreateOrder)
            toast(R.string.order_created);
        else
            super.back();
    }

    @Override
    public void onBackPressed() {
        if (isCreateOrder)
            toast(R.string.order_created);
        else
            super.onBackPressed();
    }

    /**
     * Asks the server whether this user may unlock the bike over Bluetooth. Any failure ends the
     * flow. With no server message, it shows the failed text and starts the three-second countdown
     * that closes the screen. With a server message, it shows that message in the failure dialog.
     */
    void checkMacPermission(String bikeNumber){
        apiHelper.getBlueToothPermision(userId, bikeNumber, getHttpUIDelegate(), getString(R.string.process_getting_permission), new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                super.onApiCallback(response, model);
                boolean error=true;
                String msg = null;
                // error stays true unless the HTTP call succeeded, a model was parsed and its code
                // equals Config.API_CODE_OK.
                if (response.isSuccessful()&&model!=null){
                    if (Config.API_CODE_OK.equals(model.code)){
                        error=false;
                    }else {
                        toast(model.codeMsg);
                        msg = model.codeMsg;
                    }
                }

                if (error) {
                    if (TextUtils.isEmpty(msg)) {
                        mTvMsg.setText(R.string.unlock_failed);
                        count();
                        mTvSkip.setVisibility(View.VISIBLE);
                    }else {
                        showFailedDialog(msg);
                    }
                }else {
                    // If the service is not bound yet, setting STEP_NOT lets onServiceConnected
                    // start connectBluetooth when the bind completes.
                    if (!isDestroyed()&&macModel!=null) {
                        if (bluetoothService!=null) {
                            step = STEP_NOT;
                            connectBluetooth();
                        }else {
                            step = STEP_NOT;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null below API 23, because permissions are granted at install there, and also when
     * everything is granted. Otherwise returns the shared connectPermissionDenied list of the
     * missing location and Bluetooth permissions.
     */
    protected List<String> checkConnectPermission(){
        connectPermissionDenied.clear();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (!permitted(Manifest.permission.ACCESS_COARSE_LOCATION))   connectPermissionDenied.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!permitted(Manifest.permission.BLUETOOTH))                connectPermissionDenied.add(Manifest.permission.BLUETOOTH);
            if (!permitted(Manifest.permission.BLUETOOTH_ADMIN))          connectPermissionDenied.add(Manifest.permission.BLUETOOTH_ADMIN);
            if (!connectPermissionDenied.isEmpty())                       return connectPermissionDenied;
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean permitted(String s) {
        return checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Three gates in order: runtime permissions, adapter enabled, MAC format. A permission or
     * adapter failure leaves step at STEP_NOT and waits for onRequestPermissionsResult or
     * onActivityResult to call back in. A bad MAC ends the flow with a dialog. Only when all three
     * pass does scanning start.
     */
    public void connectBluetooth(){
        boolean flag=true;
        /*--------权限检查-------*/
        List<String> permission = checkConnectPermission();
        if (permission!=null&&!permission.isEmpty()) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                String[] ps = new String[permission.size()];
                for (int i = 0; i <ps.length ; i++) {
                    ps[i]=permission.get(i);
                }
                requestPermissions(ps,REQUEST_DENIED);
            }
            flag=false;
            step = STEP_NOT;
        }

        /*------蓝牙状态检查-----*/
        if (flag&&bluetoothService!=null&&!bluetoothService.isBluetoothEnabled()) {
            // Bluetooth switched off: asks the user to enable it. onActivityResult retries on
            // RESULT_OK.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE_WHEN_CONNECT);
            step = STEP_NOT;
            flag=false;
        }

        /*-----MAC检查------*/
        if (flag){
            // Checked only after the two earlier gates pass, so a bad MAC is reported only when
            // the connection could otherwise go ahead.
            flag = StringUtils.checkMac(macModel.getMacaddress());
            if (!flag) {
                toast(R.string.error_mac);
                showFailedDialog(getString(R.string.error_mac));
            }
        }

        if (flag) {
            roundView.startGrow(0.2f, 5000);
            startScan();
        }
    }

    /**
     * Replaces any open failure dialog. Its only button closes the activity, so every caller ends
     * the unlock flow. Nothing is shown once the activity is destroyed.
     */
    public void showFailedDialog(String s){
        if (failedDialog!=null)
            failedDialog.dismiss();
        if (isDestroyed())
            return;
        failedDialog = new MyCustomDialog(this, failedTitle, s, new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                finish();
            }
        });
        failedDialog.show();
    }

    /**
     * Same as the single-argument form, but the caller's listener decides what the dialog's
     * buttons do instead of always closing.
     */
    public void showFailedDialog(String s, MyCustomDialog.OnCustomDialogListener listener){
        if (failedDialog!=null)
            failedDialog.dismiss();
        if (isDestroyed())
            return;
        failedDialog = new MyCustomDialog(this, failedTitle, s,listener);
        failedDialog.show();
    }

    /**
     * Sends 3, 2, 1, 0 to handler one second apart from a background thread. The activity
     * therefore closes about three seconds after the call, when message 0 arrives.
     */
    private void count(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 3; i >=0; i--) {
                    if (handler!=null) {
                        handler.sendMessage(handler.obtainMessage(i));
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Only STEP_NOT has an action. It is used after permissions are granted or Bluetooth is
     * switched back on. Other steps are ignored, so an adapter toggle mid-connection does not
     * restart anything.
     */
    void doStep(int s){
        Log.i(TAG, "doStep: step "+s);
        switch (s){
            case STEP_NOT:
                connectBluetooth();
                break;
        }
    }


    /**
     * Gives the scanning thread the service again if it changed while the activity was in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (scanningThread!=null&&bluetoothService!=null){
                scanningThread.setBluetoothService(bluetoothService);
        }
    }

    /**
     * Only the enable-Bluetooth request made from connectBluetooth is handled. Refusal ends the
     * flow with a failure dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==REQUEST_BLUETOOTH_ENABLE_WHEN_CONNECT){
            if (resultCode==RESULT_OK){
                connectBluetooth();
            }else {
                showFailedDialog("开启蓝牙失败！");
            }
        }
    }

    /**
     * Checks the permissions asked for in connectBluetooth. The first one in
     * connectPermissionDenied that was refused shows its dialog and stops. If all were granted,
     * the connect flow restarts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==REQUEST_DENIED){
            HashMap<String, Integer> permissionMap = getPermissionMap(permissions, grantResults);
            for (String s:connectPermissionDenied){
                if (permissionMap.containsKey(s)&&permissionMap.get(s)!=PackageManager.PERMISSION_GRANTED) {
                    switch (s){
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            // The location dialog's confirm button opens this app's system
                            // settings page and closes the activity.
                            showFailedDialog(getString(R.string.no_location_when_connect), new MyCustomDialog.OnCustomDialogListener() {
                                @Override
                                public void back(View view) {
                                    if (view.getId() == R.id.btn_confirmd) {
                                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(localIntent);
                                        finish();
                                    }
                                }
                            });

                            break;
                        case Manifest.permission.BLUETOOTH:
                        case Manifest.permission.BLUETOOTH_ADMIN:
                            showFailedDialog("缺少蓝牙控制权限！");
                            break;
                        default:
                            showFailedDialog("缺少权限！");
                    }
                    // Only the first refused permission is reported, so the user never gets
                    // stacked dialogs.
                    return;
                }
            }
            doStep(STEP_NOT);
        }
    }

    /**
     * Pairs each permission with its grant result by index. This relies on both arrays having the
     * same length, as the platform supplies them.
     */
    private HashMap<String, Integer> getPermissionMap(String[] permissions , int[] grantResults){
        if (resultMap==null)
            resultMap=new HashMap<>();
        else
            resultMap.clear();
        for (int i = 0; i < permissions.length; i++) {
            resultMap.put(permissions[i],grantResults[i]);
        }
        return resultMap;
    }

    /**
     * Forwards to the activity's onReceive so the handling code can be overridden.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LockBlueActivity.this.onReceive(context,intent);
        }
    };
    /**
     * Drives the lock protocol from service broadcasts. Byte frames are decrypted with the lock
     * key and matched by their leading bytes. Info texts move the connection along. Adapter state
     * changes resume or fail the flow. Frames that fail to decrypt, or match no pattern, are
     * dropped.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        byte[] value;
        switch (action) {
            case "quasato.yuxi.com.bluelab.interfacesBYTE":
                value = intent.getByteArrayExtra("info");
                if (value == null)                                               return;
                // Decryption uses macModel's key, so byte frames are only handled after the
                // mac_info extra has been read.
                byte[] decrypt =  EncryptUtil.decrypt(value,macModel.getKey());
                if (decrypt==null)                                               return;
                // Handshake reply: bytes 3 to 6 become the token. Example: decrypted 06 02 xx A1
                // B2 C3 D4 gives token A1 B2 C3 D4. The battery request follows, and a
                // three-second timeout is armed.
                if (decrypt.length >= 7 && decrypt[0] == 0x06 && decrypt[1] == 0x02) {
                    token = new byte[4];
                    token[0] = decrypt[3];token[1] = decrypt[4];token[2] = decrypt[5];token[3] = decrypt[6];
                    step = STEP_BATTERY;
                    // If the service never reported a write characteristic, the second one
                    // returned by getCharacteristics for this gatt is used.
                    if (characteristic==null)
                        characteristic = bluetoothService.getCharacteristics(gatt)[1];
                    BluetoothHelper.getBattery(token,macModel.getKey(),characteristic,gatt);
                    if (handler!=null)
                    handler.postDelayed(getBatteryFailed,3000);
                }else if (decrypt.length >= 4 && decrypt[0] == 0x02 && decrypt[1] == 0x02&&decrypt[2] == 0x01) {
                    // Masking gives an unsigned 0 to 255. Only 0 to 100 counts as a valid level;
                    // for example byte 0xC8 gives 200, which cancels the timeout and fails.
                    int level=decrypt[3]&0xff;
                    if (level>=0&&level<=100)
                        upDateBattery(level);
                    else{
                        if (handler!=null)
                            handler.removeCallbacks(getBatteryFailed);
                        showFailedDialog(failedGetBattery);
                        return;
                    }
                    // Creating the order only from STEP_BATTERY keeps a repeated battery frame in
                    // another step from creating a second order.
                    if (step==STEP_BATTERY)
                    apiHelper.createBluetoothOrder(userId, bikeNumber, getHttpUIDelegate(), getString(R.string.process_create_order), new ApiCallback<BOderModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BOderModel model) {
                            super.onApiCallback(response, model);
                            if (response.isSuccessful()&&model!=null){
                                if (Config.API_CODE_OK.equals(model.code)){
                                    // The unlock command is sent only after the server returns an
                                    // order id. isCreateOrder then blocks back navigation until
                                    // the flow ends.
                                    orderId = model.getData().getData();
                                    BluetoothHelper.unlock(characteristic,gatt, token, macModel.getPass(), macModel.getKey());
                                    roundView.startGrow(0.2f,1000);
                                    isCreateOrder = true;
                                }else {
                                    toast(model.codeMsg);
                                    showFailedDialog(model.codeMsg);
                                }
                            }
                        }
                    });
                } else if (decrypt.length >= 4 && decrypt[0] == 0x05 && decrypt[1] == 0x02&&decrypt[2] == 0x01) {
                    // Unlock reply: fourth byte 0x00 goes to unlockSuccess and 0x01 shows the
                    // unlock failure. Any other value is ignored.
                    if (decrypt[3]==0x00) {
                        unlockSuccess();
                    } else if (decrypt[3]==0x01) {
                        showFailedDialog(getString(R.string.bluetooth_unlock_failed));
                    }
                }


                break;
            case "quasato.yuxi.com.bluelab.interfacesINFO":
                String info = intent.getStringExtra("info");

                switch (info){
                    case "蓝牙已断开":
                        // On the disconnect text during STEP_CONNECT, the old gatt is cleared and
                        // the same device is reconnected. The method returns here, so no toast is
                        // shown for this text.
                        if (step==STEP_CONNECT) {
                            bluetoothService.clearGatt();
                            if (device != null) {
                                bluetoothService.startConnect(device);
                                alertDialog.setDialogShowMessage(LockBlueActivity.this,getString(R.string.bluetooth_connecting));
                                alertDialog.show();
                            }
                        }
                        return;
                    case "已绑定您的设备！":
                        // On the bound text, the first encrypted packet is sent if the write
                        // characteristic is known. Without it the connection is dropped and
                        // restarted, because nothing could be written.
                        if (step==STEP_CONNECT){
                            if (characteristic!=null) {
                                BluetoothHelper.sendFirst(characteristic, gatt, macModel.getKey());
                            }else {
                                Log.w(TAG, "onReceive: characteristic==null when ON_DESCRIPTOR_WRITE");
                                bluetoothService.clearGatt();
                                if (device != null) {
                                    bluetoothService.startConnect(device);
                                }
                            }
                        }
                        break;
                }
                // Every info text except the disconnect one is also shown to the user.
                toast(info);
                break;
            case "quasato.yuxi.com.bluelab.interfacesERROR":
                toast(intent.getStringExtra("info"));
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // Only results 0 and 1 from StatusHelper.isEnable are acted on, 1 meaning enabled.
                // Any other value is ignored.
                int bluetoothState = StatusHelper.isEnable(intent);
                if (bluetoothState == 0 || bluetoothState == 1) {
                    boolean bluetoothEnabled = bluetoothState==1;
                    Log.i(TAG, "onReceive: isEnabled " + bluetoothEnabled);
                    if (bluetoothEnabled) {
                        doStep(step);
                    } else {
                        // Bluetooth switched off before connecting ends the flow. Later steps only
                        // log the change.
                        if (step == STEP_NOT) {
                            showFailedDialog(getString(R.string.bluetooth_not_open_when_unlock));
                        }
                    }
                }
                break;
            }
        }
    }
    /**
     * Recording the level tells getBatteryFailed that the battery reply arrived.
     */
    private void upDateBattery(int bat){
        this.bat = bat;
    }

    /**
     * -1 means no battery reading yet. It is also sent as "bat" in the result if no reading
     * arrived.
     */
    int bat = -1;
    /**
     * Reports the unlock to the server. Only an OK reply caches the bike number, key and MAC and
     * fills the result bundle under keyLockInfo. That bundle holds the order id, key, MAC, bike
     * number, token, battery and device.
     */
    void unlockSuccess(){
        apiHelper.updateBluetoothOrder(userId, orderId, bikeNumber, getHttpUIDelegate(), getString(R.string.process_update_order), new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()&&model!=null){
                    if (Config.API_CODE_OK.equals(model.code)){
                        toast(R.string.bluetooth_unlock_success);

                        mACache.put("denumber",bikeNumber);
                        mACache.put("KEY",macModel.getKey());
                        mACache.put("MAC",macModel.getMacaddress());

                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString(Config.p2_LogId,orderId);
                        bundle.putByteArray("KEY",macModel.getKey());
                        bundle.putString("MAC",macModel.getMacaddress());
                        bundle.putString("denumber",bikeNumber);
                        bundle.putByteArray(keyToken,token);
                        bundle.putInt("bat",bat);
                        bundle.putParcelable(keyDevice,device);
                        data.putExtra(keyLockInfo,bundle);

                        // The gatt and characteristic are stored in the service under the token
                        // string, so the connection stays usable after this activity closes.
                        bluetoothService.saveGatt(BluetoothUtil.tokenToString(token),gatt);
                        bluetoothService.saveCharacteristic(BluetoothUtil.tokenToString(token),characteristic);
                        setResult(RESULT_OK,data);
                        //成功
                        EventUtil.post("unlocking_success");
                        mTvMsg.setText(getString(R.string.bluetooth_unlock_success));
                        roundView.startGrow(0.2f,5000);
                        count();
                        mTvSkip.setVisibility(View.VISIBLE);
                        // STEP_UPDATE makes onDestroy leave the gatt open, because the service now
                        // holds it.
                        step=STEP_UPDATE;
                    }else {
                        showFailedDialog(model.codeMsg);
                    }
                }else {
                    showFailedDialog(getString(R.string.request_fail));
                }
            }
        });
    }

    /**
     * Posted three seconds after the battery request. If no valid level arrived by then, the
     * connection is cleared and closed and the flow fails. A late reply after that finds the gatt
     * closed.
     */
    Runnable getBatteryFailed = new Runnable() {
        @Override
        public void run() {
            if (bat==-1) {
                toast(R.string.failed_get_battery);
                bluetoothService.clearGatt();
                bluetoothService.close();
                showFailedDialog(failedGetBattery);
            }
        }
    };
    /**
     * Tears down in a fixed order: stop scanning, drop the service, unregister the receiver and
     * unbind. The gatt is closed unless the unlock succeeded. Nulling handler signals the
     * Bluetooth callbacks that the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanningThread!=null)
        scanningThread.stopScan();
        if (bluetoothService!=null){
            bluetoothService=null;
        }
        unregisterReceiver(receiver);
        unbindService(connection);
        characteristic=null;
        // At STEP_UPDATE the gatt has been saved in the service for the caller, so it stays open.
        if (gatt!=null&&step!=STEP_UPDATE) {
            gatt.close();
            gatt = null;
        }
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Nulling the runnable keeps it from doing anything after teardown.
        getBatteryFailed = null;
        if (failedDialog!=null) {
            failedDialog.dismiss();
            failedDialog=null;
        }
        alertDialog.dismiss();
        alertDialog=null;
    }

    /**
     * Public extra keys the caller uses to read the token, device and result bundle from this
     * activity's result.
     */
    public static String keyToken = "token";
    public static String keyDevice = "device";
    public static String keyLockInfo = "keyLockInfo";

    /**
     * Set once the server creates the order. From then on back() and onBackPressed only show a
     * toast.
     */
    boolean isCreateOrder=false;

    /**
     * Service callback for a scan match. It stores the device, stops and drops the scanning thread
     * and closes the progress dialog. If the activity is not destroyed, it continues to connect().
     */
    @Override
    public void findDevice(BluetoothDevice device) {
        setDevice(device);
        if (scanningThread!=null)              scanningThread.stopScan();
        scanningThread=null;
        if (alertDialog!=null)                 alertDialog.dismiss();
        if (handler==null) {
            Log.w(TAG, "findDevice: bluetooth Destroy");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(R.string.bluetooth_find_device);
            }
        });
        onScanned();
    }

    /**
     * Returns true only while step is STEP_CONNECT. It returns false after destruction or in any
     * other step.
     */
    @Override
    public boolean onConnected() {
        if (handler==null) {
            Log.w(TAG, "handler: bluetooth Destroy");
            return false;
        }
        if (step==STEP_CONNECT) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast(R.string.bluetooth_connected);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void getReadCharacteristic(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Stored for every later write: the first packet, battery request and unlock command.
     */
    @Override
    public void getWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic=characteristic;
    }
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }
    /**
     * Called once services are discovered. The gatt is stored even after destruction, and only the
     * UI update is skipped then. The progress dialog is closed because the next progress comes
     * from broadcasts.
     */
    @Override
    public void saveBluetoothGatt(BluetoothGatt gatt) {
        this.gatt=gatt;
        Log.i(TAG, "saveBluetoothGatt: connect discovered step "+step);
        if (handler==null) {
            Log.w(TAG, "saveBluetoothGatt: bluetooth Destroy");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(R.string.bluetooth_connect_succee);
                roundView.startGrow(0.3f,2000);//连接蓝牙成功
                alertDialog.dismiss();
            }
        });
    }

}
