/*
 * Declares the Bluetooth LE operations a client calls on the service. init with the service UUID
 * comes first, then a scan for a MAC address, a connect to the device that is reported, and close
 * to release everything. The status queries can be made at any point.
 */
package quasato.yuxi.com.bluelab.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * The Bluetooth LE operations BluetoothService offers to its clients.
 */
public interface IBluetoothService {

    /** Prepares the adapter and the gatt bookkeeping for the given service. Call it first. */
    void init(UUID serviceUuid);

    /** Scans for the device with this MAC address; IServiceCallBack.findDevice reports it. */
    void startScan(String macAddress);

    void startConnect(BluetoothDevice device);

    boolean isDiscovered();

    boolean isScanning();

    boolean isBluetoothEnabled();

    /** One of the BluetoothProfile connection states, or -1 when it cannot be told. */
    int isConnected(BluetoothDevice device);

    /** Closes every gatt and releases the service's state. */
    void close();
}
