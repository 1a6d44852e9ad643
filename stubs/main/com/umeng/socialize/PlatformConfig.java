// Stand-in for Umeng's com.umeng.socialize.PlatformConfig (share SDK, not served): it takes the app
// keys of each platform; nothing is shared here, so it keeps none.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String id, String secret) {
    }

    public static void setQQZone(String id, String key) {
    }
}
