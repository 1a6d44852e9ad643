/*
 * Reports whether the device has a connected active network, using the active NetworkInfo from
 * ConnectivityManager.
 */
package com.obroro.baike.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetUtil {

    /**
     * True when the active network is connected. No ConnectivityManager or no active network
     * counts as offline.
     */
    public static boolean isNetConnected(Context context) {
        // A null context also counts as offline instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // isConnected requires a usable connection; a network that is still connecting counts as
        // offline.
        return info != null && info.isConnected();
    }
}
