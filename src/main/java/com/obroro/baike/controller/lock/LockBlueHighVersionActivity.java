package com.obroro.baike.controller.lock;

import android.annotation.SuppressLint;

import com.obroro.baike.R;

import org.androidannotations.annotations.EActivity;

/**
 * The Bluetooth-only unlock that BluetoothVersionCompatter starts on Android O and later. It is
 * LockBlueActivity itself: same layout, extras and result.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_unlocking)
public class LockBlueHighVersionActivity extends LockBlueActivity {
}
