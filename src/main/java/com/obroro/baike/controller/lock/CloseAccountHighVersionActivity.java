package com.obroro.baike.controller.lock;

import android.annotation.SuppressLint;

import com.obroro.baike.R;

import org.androidannotations.annotations.EActivity;

/**
 * The Bluetooth settlement that BluetoothVersionCompatter starts on Android O and later. It is
 * CloseAccountActivity itself: same layout, extras and result.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_close_account_by_bluetooth)
public class CloseAccountHighVersionActivity extends CloseAccountActivity {
}
