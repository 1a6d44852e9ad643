// Stand-in for Umeng's com.umeng.socialize.UMShareAPI (share SDK, not served): one instance per
// process; get() also records the application context that ContextUtil/DeviceConfig hand out.
package com.umeng.socialize;

import android.content.Context;

import com.umeng.socialize.utils.ContextUtil;
import com.umeng.socialize.utils.DeviceConfig;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ContextUtil.setContext(app);
            DeviceConfig.context = app;
        }
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
