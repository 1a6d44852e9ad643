/*
 * Boots the app through Tinker, which loads the delegate class named in the constructor, and keeps
 * process-wide objects for other code to reach through the static instance. These are the
 * background executor, a lazily built main-thread handler and the current BluetoothLeService.
 */
package com.obroro.baike;

import android.os.AsyncTask;
import android.os.Looper;

import com.obroro.baike.common.BaseHandler;
import com.obroro.baike.controller.bluetooth.BluetoothLeService;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import java.util.concurrent.Executor;

/**
 * 应用入口：Tinker 加载 {@link AppLike} 代理
 */
public class App extends TinkerApplication {

    /**
     * Set in the constructor, so self() and getInstance() return non-null once the platform has
     * created the Application.
     */
    private static App app;
    private BaseHandler handler;
    private BluetoothLeService bluetoothLeService;

    public App() {
        // The delegate is passed by class name as a string, so renaming AppLike breaks startup
        // unless this string changes too.
        super(ShareConstants.TINKER_ENABLE_ALL, "com.obroro.baike.AppLike");
        app = this;
    }

    public static App self() {
        return app;
    }

    public static App getInstance() {
        return app;
    }

    /**
     * 后台线程池
     */
    public static Executor getBackExecutor() {
        // Falls back to AsyncTask's shared pool when AppLike has not yet set an executor, and
        // stores it there so later calls reuse it.
        if (AppLike.THREAD_POOL_EXECUTOR == null) {
            AppLike.THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
        }
        return AppLike.THREAD_POOL_EXECUTOR;
    }

    /**
     * 主线程Handler
     */
    public BaseHandler getHandler() {
        if (handler == null) {
            // The NULL callback handles no messages, so this handler is used for posting runnables
            // onto the main thread.
            handler = new BaseHandler(Looper.getMainLooper(), BaseHandler.NULL);
        }
        return handler;
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    /**
     * Held only as a reference; getBluetoothLeService returns null until this is called.
     */
    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
