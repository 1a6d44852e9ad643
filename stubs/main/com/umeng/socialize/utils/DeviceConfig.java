// Stand-in for Umeng's com.umeng.socialize.utils.DeviceConfig (share SDK, not served): holds the
// application context recorded by UMShareAPI.get.
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {

    public static Context context;
}
