/*
 * Holds the UUIDs used to find the lock's GATT service, write frames, receive notified replies and
 * enable notifications. It also builds the intent filter that screens register to receive the
 * service's state and data broadcasts. The filter's action strings must match the ones broadcast
 * character for character.
 */
package com.obroro.baike.controller.bluetooth;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * GATT identifiers of the bike lock and the actions BluetoothLeService broadcasts.
 */
public class SampleGattAttributes {

    /** The lock's service. */
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /** Characteristic the app writes its encrypted frames to. */
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /** Characteristic the lock answers on, by notification. */
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor (0x2902), written to enable notifications. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The actions BluetoothLeService broadcasts: connected, disconnected, services discovered
     * (sent once the notification descriptor is written) and lock data (hex text in the "data"
     * extra).
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        // Only these four actions pass; a receiver tells them apart by comparing the action with
        // the same literals, so a change here must be made on the sending side too.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nokelock..ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nokelock..ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nokelock..ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.obroro.baike.controller.bluetooth.ACTION_BLE_REAL_DATA");
        return intentFilter;
    }
}
