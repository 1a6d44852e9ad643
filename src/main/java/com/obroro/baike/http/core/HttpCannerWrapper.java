/*
 * Records a cancel made before the real HttpCancel exists and replays it when setWarpper supplies
 * one. Once an inner handle is set, every query and cancel delegates to it. All methods are
 * synchronized on the wrapper, so a cancel cannot slip in between storing a handle and checking
 * the flag.
 */
package com.obroro.baike.http.core;

/**
 * HttpCancel 包装类 可在设置实际请求之前取消
 */
public class HttpCannerWrapper implements HttpCancel {

    HttpCancel warpper;
    /**
     * Fallback answers used only while no inner handle is set.
     */
    boolean isCancel, isExecuted;

    public HttpCannerWrapper() {
    }

    public HttpCannerWrapper(HttpCancel warpper) {
        this.warpper = warpper;
    }

    public synchronized void setWarpper(HttpCancel warpper) {
        this.warpper = warpper;
        if (isCancel && warpper != null && !warpper.isCanceled()) {
            warpper.cancel();
        }
    }

    @Override
    public synchronized void cancel() {
        isCancel = true;
        if (warpper != null) {
            warpper.cancel();
        }
    }

    @Override
    public synchronized boolean isExecuted() {
        if (warpper != null) {
            return warpper.isExecuted();
        }
        return isExecuted;
    }

    @Override
    public synchronized boolean isCanceled() {
        if (warpper != null) {
            return warpper.isCanceled();
        }
        return isCancel;
    }

}
