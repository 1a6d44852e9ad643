/*
 * Implemented by request callers to receive the HttpResponse once a request finishes.
 */
package com.obroro.baike.http.core;

/**
 * 网络结果的回调
 */
public interface HttpCallback {

    void onCallback(HttpResponse response);

}
