// Stand-in for Umeng's com.umeng.socialize.PlatformConfig (share SDK, not served): it only keeps the
// app keys it is given, per platform.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String[]> keys = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);

    public static void setWeixin(String id, String secret) {
        keys.put(SHARE_MEDIA.WEIXIN, new String[]{id, secret});
    }

    public static void setQQZone(String id, String key) {
        keys.put(SHARE_MEDIA.QQ, new String[]{id, key});
    }

    /** The {id, secret} pair kept for a platform (WEIXIN or QQ), or null. */
    public static String[] getKeys(SHARE_MEDIA platform) {
        return keys.get(platform);
    }
}
