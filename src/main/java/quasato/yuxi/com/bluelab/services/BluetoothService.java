/*
 * Runs a bound Android service that finds one Bluetooth LE device by MAC address, connects to it
 * over GATT and passes its traffic on as broadcasts. A client binds, gets the instance through
 * BlueBinder, calls init, sets the read and write UUIDs and an IServiceCallBack, then calls
 * startScan. A scan callback hands the matching device to findDevice, and startConnect then opens
 * the GATT link. The GATT callback asks the client callback whether to discover services, hands
 * over the read and write characteristics, turns on notifications and passes the GATT object to
 * saveBluetoothGatt. Status, errors, incoming bytes and written values leave through
 * sendBroadcast, while open connections sit in a stack and token-keyed maps that close and
 * clearGatt empty.
 */
package quasato.yuxi.com.bluelab.services;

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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import quasato.yuxi.com.bluelab.interfaces.IBluetoothService;
import quasato.yuxi.com.bluelab.interfaces.IServiceCallBack;
import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import quasato.yuxi.com.bluelab.utils.quote.HexUtils;

/**
 * Both the bound-service entry point and the IBluetoothService implementation; every collection
 * field is created in init, so init must run before startConnect, saveGatt or clearGatt.
 */
public class BluetoothService extends Service implements IBluetoothService {
    /**
     * Holds the connections opened by startConnect; it is expected to hold at most one, because
     * startConnect refuses to open a new one while it is non-empty.
     */
    protected Stack<BluetoothGatt> gattStack;
    /**
     * Connections that callers register under their own token through saveGatt; clearGatt closes
     * these as well as the stack entries.
     */
    protected HashMap<String, BluetoothGatt> gattHashMap;
    /**
     * Characteristics that callers register under a token; it is only stored and read here, never
     * closed or used for I/O.
     */
    protected HashMap<String, BluetoothGattCharacteristic> characteristicHashMap;
    protected BluetoothAdapter adapter;
    protected BluetoothManager manager;
    protected IServiceCallBack serviceCallBack;

    /**
     * The three UUIDs must all be set before service discovery finishes, or onServicesDiscovered
     * throws; init sets only serviceUuid.
     */
    protected UUID serviceUuid;
    protected UUID readUUid;
    protected UUID writeUUid;

    /**
     * Returned from onBind, so any client that binds gets this same instance through
     * BlueBinder.getService.
     */
    Binder binder = new BlueBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    public void setServiceUuid(UUID uuid){
        this.serviceUuid = uuid;
    }
    public void setReadUUid(UUID uuid){
        this.readUUid = uuid;
    }
    public void setWriteUUid(UUID uuid){
        this.writeUUid = uuid;
    }
    public UUID getServiceUuid(){
        return this.serviceUuid;
    }
    public UUID getWriteUUid(){
        return this.writeUUid;
    }
    /**
     * Returns a two-element array with the read characteristic at index 0 and the write one at
     * index 1; either element can be null if the service lacks that UUID. It returns null, after
     * broadcasting an error, only when the service itself is missing.
     */
    public BluetoothGattCharacteristic[] getCharacteristics(BluetoothGatt gatt){
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            sendError(BluetoothError.ERROR_BluetoothGattServiceIS_NULL);
            return null;
        }
        BluetoothGattCharacteristic readChar = service.getCharacteristic(readUUid);
                BluetoothGattCharacteristic writeChar = service.getCharacteristic(writeUUid);
        return new BluetoothGattCharacteristic[]{readChar,writeChar};
    }
    /**
     * Runs on a Bluetooth binder thread, not the main thread, so anything it calls on
     * serviceCallBack must cope with that.
     */
    protected BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (showLog)
                Log.i(TAG, "onConnectionStateChange: ");
            // Only logged here; a null gatt matters only in the connected branch below, which
            // returns early.
            if (gatt==null){
                Log.w(TAG, "onConnectionStateChange: gatt is null");
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt == null) {
                    Log.w(TAG, "onConnectionStateChange: " + BluetoothError.ERROR_GATT_IS_NULL_WHEN_STATUS_CONNECTED);
                    return;
                }
                // Discovery starts only when a callback is set and its onConnected returns true;
                // with no callback set, a connected link is left idle, with no discovery and no
                // close.
                if (serviceCallBack!=null){
                    if (serviceCallBack.onConnected()){
                        gatt.discoverServices();
                    }else {
                        Log.w(TAG, "onConnectionStateChange: canceled discover");
                        gatt.close();
                    }
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                // The other states only produce an info broadcast; a disconnect does not close or
                // remove the GATT object from gattStack.
                sendInfo("蓝牙正在连接中");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                sendInfo("蓝牙断开中");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendInfo("蓝牙已断开");
            }else {
                sendInfo("蓝牙连接状态："+newState);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (showLog)
                Log.i(TAG, "onServicesDiscovered: ");
            // These checks throw on the callback thread, so the read and write UUIDs have to be
            // set before startConnect is called.
            if (gatt == null) {
                throw new RuntimeException("gatt is null when discover service");
            }
            if (serviceUuid == null)
                throw new RuntimeException("service uuid is null !");
            if (readUUid == null)
                throw new RuntimeException("read uuid is null !");
            if (writeUUid == null)
                throw new RuntimeException("write uuid is null !");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic[] characteristics = getCharacteristics(gatt);
                // getCharacteristics has already broadcast the error in this case, so returning is
                // enough.
                if (characteristics==null)
                    return ;
                BluetoothGattCharacteristic read = characteristics[0];
                BluetoothGattCharacteristic write = characteristics[1];
                if (serviceCallBack != null) {
                    // The read characteristic is reported first and the write one second; if
                    // either is missing the link is closed and saveBluetoothGatt is never called.
                    if (read != null) {
                        serviceCallBack.getReadCharacteristic(read);
                    }else {
                        sendError(BluetoothError.ERROR_BluetoothGattCharacteristic_READ_IS_NULL);
                        gatt.close();
                        return;
                    }
                    if (write != null)
                        serviceCallBack.getWriteCharacteristic(write);
                    else{
                        sendError(BluetoothError.ERROR_BluetoothGattCharacteristic_WHRITE_IS_NULL);
                        gatt.close();
                        return ;
                    }
                    int property = read.getProperties();
                    Log.i(TAG, "onServicesDiscovered: +property : " + property);
                    // Notifications need two steps: setCharacteristicNotification turns them on in
                    // the local stack, and writing ENABLE_NOTIFICATION_VALUE into the client
                    // configuration descriptor asks the device to start sending. Without the
                    // descriptor write no onCharacteristicChanged calls arrive.
                    if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        boolean resultIntNotification = gatt.setCharacteristicNotification(read, true);
                        Log.i(TAG, "onServicesDiscovered: set notification result : " + resultIntNotification);
                        BluetoothGattDescriptor discriptor = read.getDescriptor(IServiceCallBack.CLIENT_CHARACTERISTIC_CONFIG);
                        if (discriptor != null) {
                            Log.i(TAG, "onServicesDiscovered: " + discriptor.getUuid());
                            sendInfo("onServicesDiscovered: " + discriptor.getUuid().toString());
                            discriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            int permission = discriptor.getPermissions();
                            Log.i(TAG, "onServicesDiscovered: permission " + permission);
                            sendInfo("onServicesDiscovered: permission " + permission);
                            // The write finishes asynchronously; its result arrives in
                            // onDescriptorWrite.
                            gatt.writeDescriptor(discriptor);
                        } else {
                            Log.i(TAG, "onServicesDiscovered: descriptor null ");
                            sendError("onServicesDiscovered: descriptor null");
                        }
                    }
                    // This runs whether or not notifications were enabled, and before the
                    // descriptor write has completed.
                    if (serviceCallBack != null) {
                        serviceCallBack.saveBluetoothGatt(gatt);
                    }else {
                        Log.w(TAG, "onServicesDiscovered: service call back is null ");
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered: " + BluetoothError.ERROR_DISCOVER_FAILED);
                sendError(BluetoothError.ERROR_DISCOVER_FAILED + "status " + status);
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            if (showLog)
                Log.i(TAG, "onPhyUpdate: ");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            if (showLog)
                Log.i(TAG, "onPhyRead: ");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (showLog)
                Log.i(TAG, "onCharacteristicRead: ");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (showLog)
                Log.i(TAG, "onCharacteristicWrite: " + HexUtils.bytesToHexString(characteristic.getValue()));
            // Broadcasts the bytes just written so listeners can show outgoing commands; the
            // action string differs from the prefix that sendInfo, sendError and sendData use.
            Intent intent = new Intent("quasato.yuxi.com.bluelab.interfaces.INTENT_ON_SEND_ORDER");
            intent.putExtra("info", characteristic.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (showLog)
                Log.i(TAG, "onCharacteristicChanged: " + HexUtils.bytesToHexString(characteristic.getValue()));
            // Each notification from the read characteristic reaches listeners as a byte array
            // under the "info" extra of the BYTE broadcast.
            sendData(characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (showLog)
                Log.i(TAG, "onDescriptorRead: ");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (showLog)
                Log.i(TAG, "onDescriptorWrite: " + HexUtils.bytesToHexString(descriptor.getValue()));
            // Sent for every descriptor write regardless of status, so it only signals that the
            // write completed, not that it succeeded.
            sendInfo("已绑定您的设备！");

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            if (showLog)
                Log.i(TAG, "onReliableWriteCompleted: ");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (showLog)
                Log.i(TAG, "onReadRemoteRssi: ");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (showLog)
                Log.i(TAG, "onMtuChanged: ");
        }
    };

    /**
     * Closes every connection from startConnect, forgets registered entries and turns the adapter
     * off. Map entries are cleared but not closed here, unlike in clearGatt.
     */
    @Override
    public void close() {
        if (gattStack != null) {
            while (!gattStack.empty()) {
                gattStack.pop().close();
            }
            // The loop above has already emptied the stack, so this clear does nothing further.
            gattStack.clear();
        }
        if (gattHashMap != null)
            gattHashMap.clear();
        if (characteristicHashMap != null)
            characteristicHashMap.clear();
        if (adapter != null) {
            // BluetoothAdapter.disable switches Bluetooth off for the whole device, not just for
            // this service.
            adapter.disable();
        }

    }

    /**
     * Exposes the outer service to clients that bind to it in the same process.
     */
    public class BlueBinder extends Binder {
        public BluetoothService getService() {
            Log.i(TAG, "getService: " + BluetoothService.this.toString());
            return BluetoothService.this;
        }
    }

    /**
     * Created lazily by startScan and reused for later scans, with only its target MAC changed.
     */
    MyScanCallBack scanCallback;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class MyScanCallBack extends ScanCallback {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
           // Produces info text such as "ERROR_SCAN_FAILD(2)" for error code 2, with the raw code
           // in a separate extra.
           sendInfo("ERROR_SCAN_FAILD",errorCode);
            adapter.getBluetoothLeScanner().stopScan(this);
            isScanning = false;
        }

        @Override

        public void onBatchScanResults(List<ScanResult> results) {
            // A batch ends the scan either way: on the first matching address it reports the
            // device and stops, otherwise it stops after checking every result.
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                if (result.getDevice().getAddress().equalsIgnoreCase(mac)) {
                    if (serviceCallBack != null) {
                        serviceCallBack.findDevice(result.getDevice());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        adapter.getBluetoothLeScanner().stopScan(this);
                    isScanning = false;
                    return;
                } else
                    Log.i(TAG, "onBatchScanResults: scan address " + result.getDevice().getAddress());
            }
            adapter.getBluetoothLeScanner().stopScan(this);
            isScanning = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i(TAG, "onScanResult: "+result.getDevice().getAddress());
            // Unlike batch delivery, a non-matching single result leaves the scan running.
            if (result.getDevice().getAddress().equalsIgnoreCase(mac)) {
                if (serviceCallBack != null) {
                    Log.i(TAG, "onScanResult: find device");
                    serviceCallBack.findDevice(result.getDevice());
                }else {
                    Log.w(TAG, "onScanResult: service call back is null ");
                }
                if (adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(this);
                }
                isScanning = false;

            }
        }
    }

    /**
     * Stops both the newer scanner and the legacy one, since startScan may have used either. If
     * adapter is null it is fetched from manager, so manager must already be set by init.
     */
    public void stopScan() {
        if (adapter == null)
            adapter = manager.getAdapter();
        if (adapter == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null&&scanCallback!=null)
                scanner.stopScan(scanCallback);
        }
        if (lowerApiScanner != null) {
            adapter.stopLeScan(lowerApiScanner);
        }
        isScanning = false;
    }

    /**
     * Created lazily by startScan only when the legacy scan path is taken.
     */
    MyLowerApiScanner lowerApiScanner;

    /**
     * Legacy scan callback used below Lollipop or when no BluetoothLeScanner is available; it
     * stops the scan on the first address that matches, ignoring case.
     */
    public class MyLowerApiScanner implements BluetoothAdapter.LeScanCallback {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (showLog)
                Log.i(TAG, "onLeScan: mac " + device.getAddress() + "\n rssi " + rssi + "\n" +
                        "scan Record " + HexUtils.bytesToHexString(scanRecord));
            if (device.getAddress().equalsIgnoreCase(mac)) {
                if (serviceCallBack != null)
                    serviceCallBack.findDevice(device);
                adapter.stopLeScan(this);
                isScanning = false;
            }
        }
    }

    /**
     * Set by startScan and cleared when a scan ends or is stopped; it is used only so that
     * startScan can stop a previous scan first.
     */
    private boolean isScanning = false;

    @Override
    public void startScan(String macAddress) {
        // Stopping first prevents two scans with different target addresses from running at once.
        if (isScanning) {
            Log.i(TAG, "startScan: is scanning ,stop");
            stopScan();
        }
        isScanning = true;

        // A null or disabled adapter produces an error broadcast and resets isScanning; a
        // malformed MAC address throws instead.
        if (adapter == null || !adapter.isEnabled() || !BluetoothUtil.checkMac(macAddress)) {
            if (adapter == null) {
                sendError(BluetoothError.ERROR_BLUETOOTH_ADAPTER_NULL);
                isScanning = false;
            }
            else if (!adapter.isEnabled()) {
                sendError(BluetoothError.ERROR_BLUETOOTH_DISABLED);
                isScanning = false;
            }
            else if (!BluetoothUtil.checkMac(macAddress)) {
                throw new RuntimeException("mac is no correct  " + macAddress);
            }
            return;
        }
        // falls back to the legacy LE scan when the new scanner is unavailable
        boolean needDefaultScan = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // The filter limits results to the target address, so the callbacks' own
                    // address check is a second guard.
                    ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
                    List<ScanFilter> filters = new ArrayList<>();
                    filters.add(filter);
                    if (scanCallback == null)
                        scanCallback = new MyScanCallBack();
                    scanCallback.setMac(macAddress);
                    // Default settings, so results normally arrive one at a time through
                    // onScanResult.
                    ScanSettings settings = new ScanSettings.Builder().build();
                    scanner.startScan(filters, settings, scanCallback);
                } else {
                    needDefaultScan = true;
                }

            } catch (NoClassDefFoundError e) {
                needDefaultScan = true;
            }
        } else
            needDefaultScan = true;
        if (needDefaultScan) {
            if (lowerApiScanner == null)
                lowerApiScanner = new MyLowerApiScanner();
            lowerApiScanner.setMac(macAddress);
            // The legacy scan filters on advertised service UUID rather than address, so
            // serviceUuid from init must match what the device advertises.
            adapter.startLeScan(new UUID[]{serviceUuid}, lowerApiScanner);
        }
    }

    @Override
    public void startConnect(BluetoothDevice device) {
        if (device == null) {
            throw new RuntimeException("device is null when start connect");
        }
        if (!gattStack.isEmpty()){
            sendError("gatt stack is not empty!");
            while (!gattStack.isEmpty()){
                gattStack.pop().close();
            }
            return;
        }
        // autoConnect is true, so the system keeps trying to connect in the background; results
        // arrive in bluetoothGattCallback.
        BluetoothGatt gatt = device.connectGatt(this, true, bluetoothGattCallback);
        if (gatt == null) {
            Log.w(TAG, BluetoothError.ERROR_BLUETOOTH_GATT_IS_NULL_FROM_DEVICE);
            sendError(BluetoothError.ERROR_BLUETOOTH_GATT_IS_NULL_FROM_DEVICE);
            // Closes every tracked connection, both in the map and on the stack, before giving up.
            clearGatt();

            return;
        }

        // The GATT object is tracked on the stack only if connect reports that the attempt
        // started; otherwise it is closed at once.
        if (!gatt.connect()) {
            Log.w(TAG, "startConnect: " + BluetoothError.ERROR_BLUETOOTH_GATT_CONNECT_RETURN_FALSE);
            gatt.close();
        } else {
            gattStack.push(gatt);
        }

    }

    @Override
    public boolean isDiscovered() {
        return false;
    }

    @Override
    public boolean isScanning() {
        return false;
    }

  /**
   * When false, it silences most of the logging in the callbacks.
   */
  private boolean showLog = true;

    private String TAG = BluetoothService.class.getSimpleName();

    /**
     * Fetches the adapter from manager if it is null, then reports false whenever no adapter can
     * be found.
     */
    @Override
    public boolean isBluetoothEnabled() {
        if (adapter == null)
            adapter = manager.getAdapter();
        if (adapter != null) {
            return adapter.isEnabled();
        } else {
            if (showLog)
                Log.w(TAG, "isBluetoothEnabled: adapter is null");
        }
        return false;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int isConnected(BluetoothDevice device) {
        if (manager != null) {
            int res = manager.getConnectionState(device, BluetoothProfile.GATT);
            Log.i(TAG, "isConnected: " + res);
            return res;
        } else {
            return -1;
        }
    }

    public BluetoothManager getManager() {
        return manager;
    }

    @Override
    public void init(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
        manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null)
            adapter = manager.getAdapter();
        else {
            Log.w(TAG, "init: bluetoothManager is null !");
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        gattStack = new Stack<>();
        gattHashMap = new HashMap<>();
        characteristicHashMap = new HashMap<>();

    }

    /**
     * Adds the code to the text and also sends it on its own, e.g. "scan" with 3 becomes "scan(3)"
     * with code 3.
     */
    void sendInfo(String info, int code) {
        Intent intent = new Intent("quasato.yuxi.com.bluelab.interfacesINFO");
        intent.putExtra("info",info+"("+code+")");
        intent.putExtra("code",code);
        sendBroadcast(intent);
    }

    /**
     * sendInfo, sendError and sendData share one action prefix and differ only in suffix (INFO,
     * ERROR, BYTE); each payload goes in the "info" extra.
     */
    void sendInfo(String info) {
        Intent intent = new Intent("quasato.yuxi.com.bluelab.interfacesINFO");
        intent.putExtra("info", info);
        sendBroadcast(intent);
    }

    void sendError(String error) {
        Intent intent = new Intent("quasato.yuxi.com.bluelab.interfacesERROR");
        intent.putExtra("info", error);
        sendBroadcast(intent);
    }

    void sendData(byte[] data) {
        Intent intent = new Intent("quasato.yuxi.com.bluelab.interfacesBYTE");
        intent.putExtra("info", data);
        sendBroadcast(intent);
    }

    /**
     * Replaces any connection already under the same token without closing it; token must not be
     * null because it is logged with toString.
     */
    public void saveGatt(String token, BluetoothGatt gatt) {
        gattHashMap.put(token, gatt);
        Log.i(TAG, "saveGatt: token " + token.toString() + "contain ?" + containGatt(token));
    }

    public void saveCharacteristic(String token, BluetoothGattCharacteristic characteristic) {
        characteristicHashMap.put(token, characteristic);
    }

    public boolean containCharacteristic(String token) {
        if (characteristicHashMap == null) {
            Log.w(TAG, "containCharacteristic: characteristicHashMap==null");
            return false;
        }
        return characteristicHashMap.containsKey(token);
    }

    /**
     * Throws NullPointerException if init has not run, because the map is not null-checked here,
     * unlike containCharacteristic.
     */
    public BluetoothGattCharacteristic getCharacteristic(String token) {
        return characteristicHashMap.get(token);
    }

    public boolean containGatt(String token) {
        if (gattHashMap == null) {
            Log.w(TAG, "containGatt: gattHshMap is null");
            return false;
        }
        return gattHashMap.containsKey(token);
    }

    /**
     * Returns null when init has not run or nothing is stored under the token.
     */
    public BluetoothGatt getGatt(String token) {
        if (containGatt(token)) {
            return gattHashMap.get(token);
        }
        return null;
    }
    /**
     * Closes and forgets every connection in both the token map and the stack, leaving the adapter
     * on, unlike close.
     */
    public void clearGatt(){
        for (Map.Entry<String,BluetoothGatt> temp:gattHashMap.entrySet())
        {
            temp.getValue().close();
        }
        gattHashMap.clear();
        while (!gattStack.isEmpty()){
            gattStack.pop().close();
        }
    }
    public void enableBluetooth() {
        if (adapter != null)
            adapter.enable();
        else
            Log.w(TAG, "enableBluetooth: bluetooth is null");
    }

    /**
     * Only needs to be set before a scan result or connection arrives; when it is null, found
     * devices and discovered characteristics are only logged or dropped.
     */
    public void setServiceCallBack(IServiceCallBack callBack) {
        this.serviceCallBack = callBack;
    }
}
