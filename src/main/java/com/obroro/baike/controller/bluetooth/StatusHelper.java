/*
 * Static helpers that turn Android Bluetooth integer codes (bond state, adapter power state,
 * device type and profile connection state) into log lines under one tag. isEnable reads an
 * adapter state-change intent, logs its new and previous states through testBluetoothStatus, and
 * turns the new state into 1, 0 or -1. Nothing is stored between calls, so the methods can be
 * called in any order.
 */
package com.obroro.baike.controller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

public class StatusHelper {
	static final String TAG = "StatusHelper";
	public final static String ACTION_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";
	public static String ACTION_DISAPPEARED = "android.bluetooth.device.action.DISAPPEARED";

	/**
	 * Known bond codes are logged by name, and any other value is logged as its raw number.
	 */
	public static void testBoundStatus(int code) {
		switch (code) {
		case BluetoothDevice.BOND_BONDED:
			Log.i(TAG, "testBoundStatus: BOND_BONDED");
			break;
		case BluetoothDevice.BOND_BONDING:
			Log.i(TAG, "testBoundStatus: BOND_BONDING");
			break;
		case BluetoothDevice.BOND_NONE:
			Log.i(TAG, "testBoundStatus: BOND_NONE");
			break;
		default:
			Log.i(TAG, "testBoundStatus: " + code);
			break;
		}
	}

	/**
	 * Returns 1 when the adapter has just turned on, 0 when it has just turned off, and -1 for
	 * everything else. It throws a RuntimeException for any intent whose action is not
	 * ACTION_STATE_CHANGED, so callers must filter by action first.
	 */
	public static int isEnable(Intent intent) {

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// A missing extra reads as -1. That matches no state case, so testBluetoothStatus logs
			// nothing for it and the method returns -1.
			int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			Log.i(TAG, "isEnable: current");
			testBluetoothStatus(newState);
			Log.i(TAG, "isEnable: before");
			testBluetoothStatus(prevState);
			if (newState == BluetoothAdapter.STATE_ON) {
				return 1;
			} else if (newState == BluetoothAdapter.STATE_OFF) {
				return 0;
			} else {
				return -1;
			}
		} else {
			throw new RuntimeException("the intent action is not expected");
		}
	}

	public static void testBluetoothStatus(int status) {
		switch (status) {
		case BluetoothAdapter.STATE_ON:
			Log.i(TAG, "testBluetoothStatus: STATUS_ON");
			break;
		case BluetoothAdapter.STATE_OFF:
			Log.i(TAG, "testBluetoothStatus: STATE_OFF");
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			Log.i(TAG, "testBluetoothStatus: STATE_TURNING_ON");
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			Log.i(TAG, "testBluetoothStatus: STATE_TURNING_OFF");
			break;
		// Unlike testBoundStatus and testConnectionStatus, an unrecognised value here produces no
		// log line at all.
		default:
			break;
		}
	}

	public static void testDeviceType(int type) {
		switch (type) {
		case BluetoothDevice.DEVICE_TYPE_CLASSIC:
			Log.i(TAG, "testDeviceType: DEVICE_TYPE_CLASSIC");
			break;
		case BluetoothDevice.DEVICE_TYPE_DUAL:
			Log.i(TAG, "testDeviceType: DEVICE_TYPE_DUAL");
			break;
		case BluetoothDevice.DEVICE_TYPE_LE:
			Log.i(TAG, "testDeviceType: DEVICE_TYPE_LE");
			break;
		case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
			Log.i(TAG, "testDeviceType: DEVICE_TYPE_UNKNOWN");
			break;
		default:
			// Unknown type values are silently ignored.
			break;
		}
	}

	/**
	 * Logs the name of a BluetoothProfile connection state.
	 */
	public static void testConnectionStatus(int code) {
		switch (code) {
		case BluetoothProfile.STATE_DISCONNECTED:
			Log.i(TAG, "testConnectionStatus: STATE_DISCONNECTED");
			break;
		case BluetoothProfile.STATE_CONNECTING:
			Log.i(TAG, "testConnectionStatus: STATE_CONNECTING");
			break;
		case BluetoothProfile.STATE_CONNECTED:
			Log.i(TAG, "testConnectionStatus: STATE_CONNECTED");
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			Log.i(TAG, "testConnectionStatus: STATE_DISCONNECTING");
			break;
		default:
			// Codes outside the four profile states are logged as raw numbers.
			Log.i(TAG, "testConnectionStatus: " + code);
			break;
		}
	}
}
