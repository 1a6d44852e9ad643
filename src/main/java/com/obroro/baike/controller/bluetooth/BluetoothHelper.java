/*
 * Sends four kinds of lock commands over BLE. Each method builds a command frame with
 * BluetoothUtil, encrypts it with EncryptUtil under the caller's secret, puts the result in the
 * given characteristic and queues a GATT write. No state is kept between calls, and the caller
 * supplies the connected BluetoothGatt and its write characteristic every time. Parameter order
 * differs from method to method, so match arguments carefully.
 */
package com.obroro.baike.controller.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import quasato.yuxi.com.bluelab.utils.BluetoothUtil;
import quasato.yuxi.com.bluelab.utils.quote.EncryptUtil;

public class BluetoothHelper {

    public static void getBattery(byte[] instruction, byte[] secret, BluetoothGattCharacteristic mCharacteristic, BluetoothGatt mBluetoothGatt) {
        // Stops with an unchecked exception instead of returning. The gatt argument is not
        // checked, so a null gatt only shows up when writeCharacteristic is called.
        if (mCharacteristic == null) {
            throw new RuntimeException("getBattery characteristic==null");
        }
        byte[] battery = BluetoothUtil.getBattery(instruction);
        byte[] encrypt = EncryptUtil.encrypt(battery, secret);
        mCharacteristic.setValue(encrypt);
        // The write is only queued here. Its completion arrives later in the gatt's callback, and
        // the boolean returned by writeCharacteristic is not looked at.
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    public static void unlock(BluetoothGattCharacteristic mCharacteristic, BluetoothGatt mBluetoothGatt, byte[] mac, byte[] plaintext, byte[] secret) {
        if (mCharacteristic == null) {
            throw new RuntimeException("unlock characteristic==null");
        }
        final byte[] unlock = BluetoothUtil.unlock(mac, plaintext);
        mCharacteristic.setValue(EncryptUtil.encrypt(unlock, secret));
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }


    public static void checkLockStatus(byte[] plaintext, byte[] secret, BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic mWriteCharacteristic) {
        if (mWriteCharacteristic == null) {
            throw new RuntimeException("checkLockStatus characteristic==null");
        }
        final byte[] lockSatus = BluetoothUtil.requestLockSatus(plaintext);
        mWriteCharacteristic.setValue(EncryptUtil.encrypt(lockSatus, secret));
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    public static void sendFirst( BluetoothGattCharacteristic mWriteCharacteristic,BluetoothGatt mBluetoothGatt,byte[] secret) {
        if (mWriteCharacteristic == null) {
            throw new RuntimeException("sendFirst characteristic==null");
        }
        // The first frame takes no input apart from the secret used to encrypt it.
        final byte[] firstSend = BluetoothUtil.getFirstSend();
        mWriteCharacteristic.setValue(EncryptUtil.encrypt(firstSend, secret));
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

}
