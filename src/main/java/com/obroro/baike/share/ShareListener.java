/*
 * Turns a tap on one of the share dialog's platform icons into a Umeng ShareAction for a web link
 * built from the invitation code. back() maps the tapped view's id to a SHARE_MEDIA value and
 * ignores any other view. It then checks the code, builds the UMWeb in getWeb() and hands the
 * result callbacks to the stored UMShareListener.
 */
package com.obroro.baike.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obroro.baike.R;
import com.obroro.baike.controller.map.ShareDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.net.URLEncoder;

/**
 * Shares the invitation page (the download page carrying the user's invitation code) to the
 * platform whose icon was tapped in the ShareDialog; the outcome goes to the given
 * UMShareListener. Without an invitation code nothing is shared and a toast says so.
 */
public class ShareListener implements ShareDialog.OnClickDialogListener {

    /**
     * The encoded invitation code is appended directly after "code=", so this text must keep
     * ending with that parameter.
     */
    private static final String SHARE_URL =
            "http://app.example/index.php?s=/home/Notice/index.html&file=share_download&code=";

    private final UMShareListener umShareListener;
    private final Activity activity;
    private final String invitation;

    /**
     * invitation is the raw code; it is URL-encoded into the link.
     */
    public ShareListener(UMShareListener umShareListener, Activity activity, String invitation) {
        this.umShareListener = umShareListener;
        this.activity = activity;
        this.invitation = invitation;
    }

    @Override
    public void back(View v) {
        SHARE_MEDIA platform;
        switch (v.getId()) {
            case R.id.iv_weixin:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.iv_pengyou:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case R.id.iv_qq:
                platform = SHARE_MEDIA.QQ;
                break;
            case R.id.iv_qq_zone:
                platform = SHARE_MEDIA.QZONE;
                break;
            // Taps on any other view in the dialog share nothing and show no toast.
            default:
                return;
        }
        // Checked only after a platform matched, so taps outside the four icons never show this
        // toast; a null or empty code stops here.
        if (TextUtils.isEmpty(invitation)) {
            Toast.makeText(activity, R.string.no_invitation_code, Toast.LENGTH_SHORT).show();
            return;
        }
        new ShareAction(activity)
                .setPlatform(platform)
                .withMedia(getWeb())
                .setCallback(umShareListener)
                .share();
    }

    private UMWeb getWeb() {
        // Encoding keeps the code from breaking the query: "ab&c" becomes "ab%26c", so the link
        // ends with "code=ab%26c".
        UMWeb web = new UMWeb(SHARE_URL + URLEncoder.encode(invitation));
        web.setTitle("好友邀请");
        web.setThumb(new UMImage(activity, R.mipmap.icon));
        web.setDescription("结伴骑行，相约旧识的路。");
        return web;
    }
}
