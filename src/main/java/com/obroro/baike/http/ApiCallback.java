/*
 * Base callback for typed API results: the three-argument entry point forwards to the overridable
 * two-argument hook only while the caller's handler is not destroyed.
 */
package com.obroro.baike.http;

import android.annotation.SuppressLint;

import com.obroro.baike.http.core.HttpResponse;

/**
 * t是请求返回的model类型
 **/
@SuppressLint("InlinedApi")
public class ApiCallback<T> {

    public void onApiCallback(HttpResponse response, T t, boolean isDestroyed) {
        if (!isDestroyed) {
            onApiCallback(response, t);
        }
    }

    protected void onApiCallback(HttpResponse response, T t) {

    }
}
