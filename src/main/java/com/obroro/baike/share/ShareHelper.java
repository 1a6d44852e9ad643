/*
 * Creates the share dialog for an activity and wires the given ShareListener to receive taps on
 * its platform icons.
 */
package com.obroro.baike.share;

import android.app.Activity;

import com.obroro.baike.controller.map.ShareDialog;

/**
 * Builds the share panel (WeChat, Moments, QQ, Qzone) whose taps go to a ShareListener.
 */
public class ShareHelper {

    public static ShareDialog createDialog(ShareListener listener, Activity activity) {
        return new ShareDialog(activity, listener);
    }
}
