/*
 * Looks up the platform's status bar dimension resource by name at run time and converts it to
 * whole pixels.
 */
package com.obroro.baike.util.refer;

import android.content.Context;

/**
 * 状态栏高度
 */
public class StatusUtil {

    /**
     * The status bar height in pixels from the system dimension "status_bar_height", or -1 when
     * the system does not define it.
     */
    public static int getStatusHeight(Context context) {
        if (context == null) {
            return -1;
        }
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no resource has that name.
        if (resourceId <= 0) {
            return -1;
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }
}
