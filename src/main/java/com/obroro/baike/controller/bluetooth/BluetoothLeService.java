/*
 * A bound Android service that manages one BLE lock connection at a time. It scans for a
 * configured device address, opens a GATT connection, turns on notifications on the read
 * characteristic and writes AES-encrypted frames to the write characteristic. Clients bind through
 * LocalBinder and call initBluetooth first, then startScan or connect. Progress is reported as
 * broadcasts (connected, services discovered, real data, disconnected), and failures go to the
 * IUnlockFailed_ listener. mBluetoothGatt, write_characteristic, gattStack and isConnecting are
 * shared by connect, the GATT callback and closeTempt. closeTempt must run before a new connect,
 * because connect throws while an old gatt is still held.
 */
package com.obroro.baike.controller.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obroro.baike.App;
import com.obroro.baike.util.HexUtils;
import com.obroro.baike.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 蓝牙资源复用。蓝牙状态监控
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Cleared by disconnect, closeTempt and close. connect refuses to proceed while this is
     * non-null, so each connection must be released before the next one.
     */
    public BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private String logPath = "    BluetoothLeService  ";
    /**
     * Set in onServicesDiscovered and cleared in closeTempt. writeCharacteristic returns false
     * while it is null, that is, before discovery has finished or after a disconnect.
     */
    private BluetoothGattCharacteristic write_characteristic;
    /**
     * Holds every gatt opened by connect so that closeTempt can close all of them. connect throws
     * if it is not empty. close sets it to null, and initBluetooth recreates it.
     */
    private Stack<BluetoothGatt> gattStack = new Stack<>();
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Listener calls raised from GATT callback threads are handed to this Handler, which
        // belongs to the thread that created the service. A message with what 0 carries the status
        // in arg1 and newState in arg2.
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    if (unlockFailed != null) {
                        unlockFailed.unlockFailed(msg.arg1, msg.arg2);
                    }
                }
            }
        };

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is started on the service's own mBluetoothGatt, not on the
            // callback's gatt argument. The connected broadcast goes out right away, before
            // discovery completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //如果设备连接成功，status=0,newState=2
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
                if (handler != null) {
                    broadcastUpdate("com.nokelock..ACTION_GATT_CONNECTED");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //设备未连接时,status=0,newState=0
                closeTempt();
                // closeTempt has just run, so receivers of this broadcast find no gatt held and
                // can call connect again. closeTempt does nothing while the adapter is
                // discovering.
                broadcastUpdate("com.nokelock..ACTION_GATT_DISCONNECTED");


            }
            // Any non-success status reaches the listener as unlockFailed(status, newState).
            // GATT_SUCCESS (0) is used as the message code that the handler checks for.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                //执行设备通信异常处理方法
                if (status == 19) {
                    //设备端主动断开
                    handler.obtainMessage(BluetoothGatt.GATT_SUCCESS, status, newState).sendToTarget();
                } else {
                    handler.obtainMessage(BluetoothGatt.GATT_SUCCESS, status, newState).sendToTarget();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the lock's service is used. If the device lacks it, discovery ends here and
                // no services-discovered broadcast is ever sent.
                BluetoothGattService mGattService = gatt.getService(SampleGattAttributes.bltServerUUID);
                if (null == mGattService) {
                    Log.w(TAG, "onServicesDiscovered: null == service");
                    return;
                }
                // 读特征
                final BluetoothGattCharacteristic readCharacteristic = mGattService.getCharacteristic(SampleGattAttributes.readDataUUID);
                // Kept for writeCharacteristic. It stays set even if the method returns just below
                // because the read characteristic is missing.
                write_characteristic = mGattService.getCharacteristic(SampleGattAttributes.writeDataUUID);


                if (readCharacteristic == null || write_characteristic == null) {
                    return;
                }

                if ((readCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Turning on notification locally is not enough: the client configuration
                    // descriptor must also be written so the peripheral starts sending. That
                    // write's completion triggers onDescriptorWrite.
                    gatt.setCharacteristicNotification(readCharacteristic, true);
                    final BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    } else {
                        Log.w(TAG, "onServicesDiscovered: descriptor is null ");
                        // Only listeners that extend the abstract IUnlockFailed receive this call,
                        // because IUnlockFailed_ has no such method.
                        if (unlockFailed != null) {
                            if (unlockFailed instanceof IUnlockFailed) {
                                ((IUnlockFailed) unlockFailed).enableNotificationFailed("descriptor is null");
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicWrite: " + HexUtils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead: " + HexUtils.bytesToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged: " + HexUtils.bytesToHexString(characteristic.getValue()));
            // Notifications are broadcast as a hex string in the data extra, without the address
            // extra. The payload is passed on exactly as received, with no decryption here.
            broadcastUpdate("com.obroro.baike.controller.bluetooth.ACTION_BLE_REAL_DATA", HexUtils.bytesToHexString(characteristic.getValue()));

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            super.onDescriptorWrite(gatt, bluetoothGattDescriptor, status);
            // Readiness is announced here, after the notification descriptor write completes,
            // rather than in onServicesDiscovered. The broadcast is sent whatever the status is.
            broadcastUpdate("com.nokelock..ACTION_GATT_SERVICES_DISCOVERED");
        }
    };
    /**
     * connect looks here before asking the adapter for a remote device. close removes bonds for
     * its entries and then sets it to null.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Legacy scan callback, used below Lollipop or when the newer scanner classes are missing. It
     * compares exact address strings, so the letter case must match the address given to
     * setmBluetoothDeviceAddress.
     */
    private BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getAddress().equals(mBluetoothDeviceAddress)) {
                setDevice(device);
                stopScan();
            }

        }
    };
    /**
     * Created on the first Lollipop-or-later scan and reused afterwards, so stopScan can pass the
     * same instance to the scanner.
     */
    private ScanCallback scannerCallback = null;
    Handler handler = new Handler();
    /**
     * Set by startScan and cleared by stopScan. The ten-second timeout reports outOfTime only if
     * this is still true.
     */
    private boolean isScanning = false;
    private boolean break_out = false;

    public String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public void setmBluetoothDeviceAddress(String mBluetoothDeviceAddress) {
        this.mBluetoothDeviceAddress = mBluetoothDeviceAddress;
    }

    /**
     * @return 扫描是否成功发起
     */
    public boolean startScan() {
        // The scan looks only for the address set by setmBluetoothDeviceAddress or by an earlier
        // connect, so without one there is nothing to match.
        if (mBluetoothDeviceAddress == null) {

            return false;
        }
        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        // The same callback instance is reused across scans. A result whose
                        // address equals mBluetoothDeviceAddress is stored through setDevice and
                        // stops the scan.
                        scanner.startScan(scannerCallback != null ? scannerCallback : (scannerCallback = new ScanCallback() {
                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                super.onScanResult(callbackType, result);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (result.getDevice() != null) {
                                        if (result.getDevice().getAddress().equals(BluetoothLeService.this.mBluetoothDeviceAddress)) {
                                            BluetoothLeService.this.setDevice(result.getDevice());
                                            stopScan();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBatchScanResults(List<ScanResult> results) {
                                super.onBatchScanResults(results);
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                super.onScanFailed(errorCode);

                            }
                        }));
                    } else {
                        // When no LE scanner is available, for example with Bluetooth turned off,
                        // the listener is told and false is returned. Without a listener,
                        // execution falls through and the scan is marked as running.
                        if (unlockFailed != null) {
                            unlockFailed.scannerNull();
                            return false;
                        }
                    }
                } catch (NoClassDefFoundError e) {
                    Log.i(TAG, "startScan:  start scan failed" + e.getMessage());
                    // Falls back to the legacy API, which filters advertisements by the lock's
                    // service UUID. The newer scanner call above applies no filter.
                    mBluetoothAdapter.startLeScan(new UUID[]{
                            SampleGattAttributes.bltServerUUID
                    }, scanCallBack);
                }
            } else {
                mBluetoothAdapter.startLeScan(new UUID[]{
                        SampleGattAttributes.bltServerUUID
                }, scanCallBack);
            }

        }
        // The scan is marked as running even when mBluetoothAdapter is null and nothing started,
        // so the timeout below still fires and reports outOfTime.
        setScanning(true);
        // The timeout is 1000 * 10 ms = 10 s. If a matching device was found first, stopScan has
        // already cleared isScanning and this runnable does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanning()) {
                    Log.i(TAG, "run:扫描超时,停止扫描");
                    stopScan();
                    if (unlockFailed != null) {
                        unlockFailed.outOfTime();
                    }
                }

            }
        }, 1000 * 10);
        return true;
    }

    public boolean isScanning() {
        return this.isScanning;
    }

    private void setScanning(boolean scanning) {
        this.isScanning = scanning;
    }

    /**
     * @return 是否停止扫描成功
     */
    public boolean stopScan() {

        // The flag is cleared first, so a pending timeout ignores this scan even when there is no
        // adapter left to stop.
        setScanning(false);
        if (mBluetoothAdapter == null) {
            return false;
        }
        // The newer scanner is stopped only when its callback exists and the scanner is still
        // available. Otherwise the legacy callback is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scannerCallback != null
                && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scannerCallback);
        } else {
            mBluetoothAdapter.stopLeScan(scanCallBack);
        }


        return true;
    }

    /**
     * State broadcasts carry the current device address in the address extra, so receivers can
     * tell which lock changed.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("address", mBluetoothDeviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, String value) {
        final Intent intent = new Intent(action);
        intent.putExtra("data", value);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process call the service's methods directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the GATT connection but keeps the adapter, the cached devices and the
        // listener. close releases those as well.
        closeTempt();
        return super.onUnbind(intent);
    }


    private final IBinder mBinder = new LocalBinder();

    private BluetoothDevice device = null;

    /**
     * Must run before connect or stopScan can do anything, because both need mBluetoothAdapter.
     * Above API 17 the adapter comes from BluetoothManager; otherwise the default adapter is used.
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initBluetooth(int mCurrentVersion) {
        if (mCurrentVersion > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (gattStack == null) {
            gattStack = new Stack<>();
        }
        return !(mBluetoothAdapter == null);
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    private void setDevice(BluetoothDevice device) {
        // The listener is told before the field is assigned, so calling getDevice inside
        // findDevice still returns the previous device.
        if (unlockFailed != null) {

            unlockFailed.findDevice();

        }
        this.device = device;

    }

    private boolean isConnecting = false;

    /**
     * Returns true once the connection request is queued, not when the link is up; the connected
     * broadcast announces that. isConnecting blocks re-entry and is reset before each return that
     * follows its being set.
     */
    public boolean connect(String address) {
        if (isConnecting) {
            return false;
        }
        if (mBluetoothAdapter == null || address == null) {

            return false;
        }
        // Addresses that StringUtils.checkMac rejects return false before any state changes.
        if (!StringUtils.checkMac(address)) {
            return false;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            return false;
        }
        // If the adapter is not connectable and discoverable, discover switches it to that mode,
        // and the connection attempt still continues.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            if (unlockFailed != null) {
                unlockFailed.notDiscoverable();
            }
            discover();
        }
        isConnecting = true;

        // The remembered device is reused only when its address matches. Otherwise the cache is
        // tried, and then the adapter builds a device object for the address.
        if (device == null || !address.equals(device.getAddress())) {
            if (devices != null && devices.containsKey(address)) {
                device = devices.get(address);
            } else {
                device = mBluetoothAdapter.getRemoteDevice(address);
            }
        }
        if (device == null) {
            isConnecting = false;
            return false;
        }

        // A leftover gatt makes this throw instead of returning false. disconnect alone is not
        // enough, because it leaves the gatt in gattStack; closeTempt, close or the disconnected
        // callback must run first.
        if (gattStack != null && !gattStack.empty()) {
            throw new RuntimeException("gattStack is not empty ");
        }

        if (mBluetoothGatt != null) {
            throw new RuntimeException("bluetooth gatt is not null ");
        }
        while (mBluetoothGatt == null) {
            if (mBluetoothAdapter.isEnabled()) {
                // autoConnect is false, so Android makes a direct connection attempt instead of
                // waiting for the device to appear.
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            } else {
                isConnecting = false;
                return false;
            }
        }


        if (gattStack == null) {
            isConnecting = false;
            return false;
        }
        // Pushed here so that closeTempt can close it later, even after disconnect has cleared
        // mBluetoothGatt.
        gattStack.push(mBluetoothGatt);
        mBluetoothGatt.connect();

        // The address is stored only after the request succeeds, so later broadcasts and scans
        // refer to this device.
        this.mBluetoothDeviceAddress = address;
        isConnecting = false;
        return true;
    }


    /**
     * 强制发现扫描
     */
    protected void discover() {
        // Uses the configured timeout, 3600 seconds unless setTimeout changed it, both as the
        // discoverable timeout and as the scan-mode duration.
        setDiscoverableTimeout(getDiscoverableTimeout());
    }


    public int getDiscoverableTimeout() {
        return timeout;
    }


    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 蓝牙扫描默认时间1小时
     */
    private int timeout = 3600;

    /**
     * Calls the adapter's setDiscoverableTimeout and then setScanMode by reflection. If a lookup
     * or call throws, the exception is printed, and the adapter may be left unchanged or with only
     * the timeout applied.
     */
    public void setDiscoverableTimeout(int second) {
        BluetoothAdapter adapter = mBluetoothAdapter;
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(adapter, second);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, second);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Makes the same reflective calls with a one-second timeout and connectable-only mode, so the
     * adapter stops being discoverable.
     */
    public void closeDiscoverableTimeout() {
        BluetoothAdapter adapter = mBluetoothAdapter;
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(adapter, 1);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Listener for scan and connection events. unlockFailed arrives through the GATT callback's
     * Handler. findDevice, scannerNull and notDiscoverable run on the thread that triggered them,
     * and outOfTime runs on the service's handler.
     */
    public interface IUnlockFailed_ {
        public void unlockFailed(int errorCode, int newState);

        public void findDevice();

        public void outOfTime();

        public void notDiscoverable();

        public void scannerNull();
    }

    /**
     * Extending this abstract class, rather than implementing the interface directly, also brings
     * in enableNotificationFailed, whose body is empty.
     */
    public abstract static class IUnlockFailed implements IUnlockFailed_ {
        public void enableNotificationFailed(String msg) {

        }
    }

    private IUnlockFailed_ unlockFailed = null;

    public void setUnlockFailed(IUnlockFailed_ unlockFailed) {
        this.unlockFailed = unlockFailed;
    }

    /**
     * Requests a disconnect but leaves the gatt in gattStack open. closeTempt closes it later, and
     * the disconnected callback is what runs closeTempt.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
    }

    /**
     * Full teardown: stops discovery, drops the connection, stops scanning, removes bonds for
     * known devices and nulls the adapter, cache and stack. initBluetooth must run again before
     * reuse. It also clears the service reference held by App.
     */
    public void close() {

        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        closeTempt();
        if (isScanning()) {
            stopScan();
        }
        if (mBluetoothAdapter != null) {


            if (devices != null && !devices.isEmpty()) {
                for (String key :
                        devices.keySet()) {
                    closeDevice(devices.get(key));
                    devices.remove(key);

                }
                devices.clear();
            }
            if (device != null) {
                closeDevice(device);
            }
            mBluetoothDeviceAddress = null;
            devices = null;
            gattStack = null;
            mBluetoothAdapter = null;

            App.getInstance().setBluetoothLeService(null);
        }

    }

    public void closeTempt() {
        // Returns early while classic discovery is running, leaving every gatt open and
        // isConnecting unchanged.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            return;
        }
        if (write_characteristic != null) {
            write_characteristic = null;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (gattStack != null) {
            // Popping closes every gatt pushed by connect, including one that disconnect already
            // removed from mBluetoothGatt.
            while (!gattStack.empty()) {
                gattStack.pop().close();
            }
            gattStack.clear();
        }
        isConnecting = false;
    }

    private boolean closeDevice(BluetoothDevice device) {

        if (device != null) {
            try {
                // removeBond is reached by reflection. Lookup and invocation exceptions are
                // ignored and any other throwable is rethrown. The method always returns false.
                Method m = BluetoothDevice.class.getMethod("removeBond");
                m.setAccessible(true);
                m.invoke(device);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (Throwable e) {
                throw e;
            }
        }

        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Encrypts src with this class's Encrypt, not EncryptUtil, and writes it to the characteristic
     * found during discovery. Returns false when not connected, before discovery has finished, or
     * when encryption returns null. Otherwise it returns whether Android queued the write.
     */
    public boolean writeCharacteristic(byte[] src, byte[] secret) {
        if (mBluetoothGatt == null || write_characteristic == null) {
            return false;
        }
        byte[] encrypt = Encrypt(src, secret);
        if (encrypt != null) {
            write_characteristic.setValue(encrypt);
        } else {
            return false;
        }

        return mBluetoothGatt.writeCharacteristic(write_characteristic);
    }

    /**
     * 目前使用AES(ECB)加密方式
     *
     * @param content 需要加密的内容
     * @param key     加密密钥
     */
    public static byte[] Encrypt(byte[] content, byte[] key) {
        // AES in ECB mode with no padding: the key must be 16, 24 or 32 bytes, and the content
        // must be a multiple of 16 bytes. A 20-byte frame, for example, throws inside and yields
        // null, so callers must pad frames themselves.
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The inverse of Encrypt, with the same key and block-size rules. Any exception, such as a
     * wrong key length or input that is not a multiple of 16 bytes, returns null.
     */
    public static byte[] Decrypt(byte[] encrypt, byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(encrypt);
        } catch (Exception e) {
            return null;
        }
    }


    public void printTrace() {
    }
}
