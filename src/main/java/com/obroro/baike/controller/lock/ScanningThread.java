/*
 * Asks a Bluetooth service to scan for one MAC address every five seconds, on its own thread,
 * until stopScan is called.
 */
package com.obroro.baike.controller.lock;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

import quasato.yuxi.com.bluelab.services.BluetoothService;

public class ScanningThread extends Thread {
	private boolean isContinue=true;
	/**
	 * Held weakly, so scan calls stop once the service has been collected.
	 */
	private WeakReference<BluetoothService> serviceRef;
	private String mac;


	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setBluetoothService(BluetoothService service) {
		this.serviceRef = new WeakReference<BluetoothService>(service);
	}

	/**
	 * The thread starts in the constructor, so the MAC and service are set after it is already
	 * running; until both are present, each pass only sleeps.
	 */
	public ScanningThread() {
		start();
	}
	
	public void stopScan(){
		this.isContinue = false;
	}
	
	@Override
	public void run() {
		while (isContinue) {
			if (this.serviceRef != null) {
				BluetoothService bluetoothService = serviceRef.get();
				if (bluetoothService != null && !TextUtils.isEmpty(mac)) {
					bluetoothService.startScan(mac);
				}
			}
			
			
			try {
				sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
}
