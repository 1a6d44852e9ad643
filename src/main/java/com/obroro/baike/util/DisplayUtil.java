/*
 * Converts dp to pixels with the display density from the context's resources, adding 0.5 before
 * the int cast so the result is rounded.
 */
package com.obroro.baike.util;

import android.content.Context;

/**
 * dp / px 转换
 */
public class DisplayUtil {

    /**
     * dp to whole pixels, rounded: 10dp at density 3 gives 30.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
