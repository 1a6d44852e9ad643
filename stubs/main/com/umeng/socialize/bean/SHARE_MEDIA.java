// Stand-in for Umeng's com.umeng.socialize.bean.SHARE_MEDIA (share SDK, not served): the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
