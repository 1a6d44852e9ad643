/*
 * Handle for cancelling a request and asking whether it ran or was cancelled.
 */
package com.obroro.baike.http.core;

/**
 * 网络取消接口
 */
public interface HttpCancel {

    void cancel();
    boolean isExecuted();
    boolean isCanceled();

}
