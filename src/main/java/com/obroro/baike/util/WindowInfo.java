/*
 * Captures the display size in pixels once, in the constructor, and the getters return that
 * snapshot. SystemInfo builds a fresh instance on each call, so each reading is current.
 */
package com.obroro.baike.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size of the default display in pixels, as the window manager reports it (the status bar is
 * part of the height on most devices, the navigation bar is not).
 */
public class WindowInfo {

    private int width;
    private int height;

    public WindowInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the resources' display metrics are used instead, so width and
        // height are always set.
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
