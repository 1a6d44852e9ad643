// Stand-in for Umeng's com.umeng.socialize.media.UMImage (share SDK, not served): an image from a resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
