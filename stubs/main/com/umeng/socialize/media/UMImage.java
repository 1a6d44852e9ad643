// Stand-in for Umeng's com.umeng.socialize.media.UMImage (share SDK, not served): an image from a
// resource id. Nothing is shared here, so it keeps nothing.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
