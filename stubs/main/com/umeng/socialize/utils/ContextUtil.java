// Stand-in for Umeng's com.umeng.socialize.utils.ContextUtil (share SDK, not served): the application
// context recorded by UMShareAPI.get.
package com.umeng.socialize.utils;

import android.content.Context;

public class ContextUtil {

    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
