// Stand-in for Umeng's com.umeng.socialize.media.UMWeb (share SDK, not served): a web link to share.
// Nothing is shared here, so it keeps nothing.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
