/*
 * Lazily creates one SystemInfo bound to the application context when one is available, so a
 * static reference does not hold an activity. The first caller's context is kept, and the
 * arguments of later calls are ignored.
 */
package com.obroro.baike.util;

import android.content.Context;

/**
 * Process-wide holder of device facts, created once from the application context.
 */
public class SystemInfo {

    private static SystemInfo instance;

    private final Context context;

    private SystemInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SystemInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SystemInfo(context);
        }
        return instance;
    }

    /**
     * Measured on every call, so a rotation is reflected.
     */
    public WindowInfo getWindowInfo() {
        return new WindowInfo(context);
    }
}
