/*
 * A Handler that keeps the Callback it was built with in a public field and carries a volatile
 * destroy flag for its owner to set. Callers read both fields directly.
 */
package com.obroro.baike.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 页面持有的Handler，页面销毁时 isDestroy 置为 true
 */
public class BaseHandler extends Handler {

    /**
     * 不处理消息的回调，只用于 post
     */
    public static final Callback NULL = new Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets Handler dispatch go on to handleMessage, which this class does
            // not override.
            return false;
        }
    };

    /**
     * Kept because Handler gives no public access to the callback passed to its constructor.
     */
    public final Callback callback;
    /**
     * Volatile so a thread posting work sees the flag once it is set on the main thread.
     */
    public volatile boolean isDestroy;

    public BaseHandler(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    public BaseHandler(Looper looper, Callback callback) {
        super(looper, callback);
        this.callback = callback;
    }
}
