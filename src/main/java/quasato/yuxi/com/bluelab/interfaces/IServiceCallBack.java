/*
 * Declares the callbacks BluetoothService makes into the lock screen. The screen keeps the
 * characteristics and gatt it is handed, and its onConnected answer decides whether the connection
 * goes on to service discovery.
 */
package quasato.yuxi.com.bluelab.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * What BluetoothService reports to the screen that drives a lock, in the order it happens: the
 * scanned device, the connection (whose answer decides whether services are discovered), the two
 * characteristics, and finally the gatt once notifications have been asked for.
 */
public interface IServiceCallBack {

    /** Client characteristic configuration descriptor (0x2902), written to enable notifications. */
    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receives the characteristic that commands to the lock are written to.
     */
    void getWriteCharacteristic(BluetoothGattCharacteristic characteristic);

    void getReadCharacteristic(BluetoothGattCharacteristic characteristic);

    /** The scan found the device with the wanted MAC address. */
    void findDevice(BluetoothDevice device);

    /** The link is up. True lets the service discover services; false closes the gatt. */
    boolean onConnected();

    void saveBluetoothGatt(BluetoothGatt gatt);
}
