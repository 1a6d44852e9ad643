/*
 * Lets fragments start, end or test a lock Bluetooth session held by their host screen without
 * knowing its type.
 */
package com.obroro.baike.controller.lock;

import android.os.Bundle;

/**
 * Implemented by the screen that keeps the Bluetooth session with the lock during a ride
 * (MainActivity); fragments ask it to connect through this.
 */
public interface IRequestConnect {

    /**
     * Connects to the lock with this MAC address and AES key. The bundle carries the bike number
     * under "0" and the order number under "1".
     */
    void requestConnect(String mac, byte[] key, Bundle bundle);

    /**
     * Ends the session set up by requestConnect.
     */
    void stopConnect();

    /** True while a lock session (MAC, key, order and bike) is held. */
    boolean isConnected();
}
