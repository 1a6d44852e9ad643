/*
 * Shows the logged-in user's invitation code and lets them share an invitation web page to four
 * social platforms. After the views are injected, initUI sizes the layout from the screen height
 * and, if the user is already logged in, runs showLogin, which requests the invitation code and
 * loads the head photo. The code arrives asynchronously into the invitation field, and every share
 * button checks that field. The lazily built share page in web is shared by all four buttons, and
 * umShareListener reports each outcome with a toast.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MyInvitationModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
    /**
     * Intent extra key under which a caller may pass the head photo URL; it is read only when
     * showLogin receives null data.
     */
    public static String keyHeadViewUrl = "0";
    @ViewById(R.id.tv_invite_text)
    TextView mTvInviteText;
    @ViewById(R.id.tv_invitation)
    TextView mTvInvitation;

    /**
     * Looked up by hand in initUI rather than injected, and used by both showLogin and showLogOut.
     */
    ImageView headView;
    /**
     * Built once by getWeb and reused for every later share, whichever platform is chosen.
     */
    private UMWeb web;
    /**
     * Empty until the invitation request succeeds, and share buttons refuse to share while it is
     * empty. Once getWeb has run it holds the URL-encoded form.
     */
    private String invitation = null;

    /**
     * One callback serves all four platforms; it only toasts the result, error or cancellation,
     * and onStart does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            toast("分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.i("mTag", "onError: " + t.getMessage());
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            toast("分享取消了");
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }
    };

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        View layoutShare = findViewById(R.id.layout_share);
        View invitationBg = findViewById(R.id.invitation_bg);
        View layInvitationInfo = findViewById(R.id.layout_invitation_info);

        headView = (ImageView) findViewById(R.id.head_view);
        // Runs before any login handling, so the layout is sized for guests too.
        initViewSize(layoutShare, invitationBg, layInvitationInfo);

        // An already logged-in user goes through showLogin with null data, which makes it try the
        // intent extra for the photo first.
        if (checkLogin()) showLogin(null);

    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        // userId is an inherited field; getInvitation makes no request when it is null.
        getInvitation(userId);
        String photo = null;

        // The photo comes first from the intent extra (only when data is null), then from the
        // cached "user_info" object. If both are empty, the head view is left as it is.
        if (data == null) {
            Intent intent = getIntent();
            if (intent.hasExtra(keyHeadViewUrl)) {
                Log.i("mTag", "showLogin: photo from my center");
                photo = intent.getStringExtra(keyHeadViewUrl);
            }
        }

        if (TextUtils.isEmpty(photo)) {
            UserInfoModel.Data cache = (UserInfoModel.Data) mACache.getAsObject("user_info");
            if (cache != null && cache.getR1_User() != null) {
                String imageUrl = cache.getR1_User().getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    photo = imageUrl.replaceAll("\\/", "/");
                    Log.i("mTag", "showLogin: photo from cache");
                }
            } else {
                Log.i("mTag", "showLogin: no cache of user info");
            }
        }

        if (!TextUtils.isEmpty(photo)) {
            ImageLoaderManager.setLoadPhoto(photo, headView);
        }
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        // Puts the default portrait back as the head view's background.
        headView.setBackgroundResource(R.drawable.center_head_portrait_default);
    }

    // Sizes the share area, background card and invitation text relative to the screen height
    private void initViewSize(View layoutShare, View invitationBg, View layInvitationInfo) {
        WindowInfo windowInfo = new WindowInfo(this);
        int screenHeight = windowInfo.getHeight();
        int screenWidth = windowInfo.getWidth();

        layoutShare.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.244)));
        // Example: on a 2000 px tall screen the share area is 488 px tall, the card is 1292 px
        // tall and (int)(1292 * 0.874) = 1129 px wide, and the info block's top margin is
        // (int)(1292 * 0.130) = 167 px.
        int height = (int) (screenHeight * 0.646);
        invitationBg.setLayoutParams(new LinearLayout.LayoutParams((int) (height * 0.874), height));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (height * 0.130);
        layInvitationInfo.setLayoutParams(layoutParams);


        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight gives the natural
        // wrap-content height before any layout pass.
        mTvInviteText.measure(0, 0);
        int inviteTextHeight = mTvInvitation.getMeasuredHeight();
        int inviteCodeHeight = (int) (0.260 * height);

        layInvitationInfo.measure(0, 0);
        int infoHeight = layInvitationInfo.getMeasuredHeight();
        // space is half of what the card height leaves after the code band and the info block.
        // With height 1292, inviteCodeHeight 335 and infoHeight 300, space = (1292 - 335 - 300) /
        // 2 = 328.
        int space = (height - inviteCodeHeight - infoHeight) / 2;
        // The text is centred inside the code band and then pushed down by space. A 40 px text
        // gives (335 - 40) / 2 + 328 = 475.
        int topMargin = (inviteCodeHeight - inviteTextHeight) / 2;
        topMargin += space;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        mTvInviteText.setLayoutParams(params);
    }


    private void getInvitation(String id) {
        // Guests have no id, so no request is sent and invitation stays null.
        if (id == null) return;


        apiHelper.myInvitation(id, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel model) {
                super.onApiCallback(response, model);
                // On an HTTP failure or a non-OK code the method returns quietly, so invitation
                // keeps its old value and the share buttons keep showing the no-code toast.
                if (!response.isSuccessful()) {
                    return;
                }
                if (!model.code.equals(Config.API_CODE_OK)) {
                    return;
                }

                invitation = model.getData().getR1_Invitation();
                mTvInvitation.setText(model.getData().getR1_Invitation());
                String num = model.getData().getSendnum();
                // Every "*" in the string resource is replaced by the send count, so a template
                // "invited * friends" with num "3" becomes "invited 3 friends".
                mTvInviteText.setText(getText(R.string.invite_text_1).toString().replace("*", String.valueOf(num)));
            }
        });
    }

    @Click({R.id.iv_back, R.id.iv_weixin, R.id.iv_qq, R.id.iv_qq_zone, R.id.iv_pengyou})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_weixin:
                // Each share case follows the same order: require login, require a loaded code,
                // then share getWeb's page with the shared callback.
                if (!checkLogin(true)) return;
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    return;
                }
                // The WeChat case is the only one that also attaches the code as plain text.
                UMWeb web = getWeb();
                if (web != null) {
                    new ShareAction(InviteFriendActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .withMedia(web)
                            .withText(invitation)
                            .setCallback(umShareListener)
                            .share();
                }
                break;
            case R.id.iv_qq:
                if (!checkLogin(true)) return;
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    return;
                }
                web = getWeb();
                if (web != null) {
                    new ShareAction(InviteFriendActivity.this)
                            .setPlatform(SHARE_MEDIA.QQ)
                            .withMedia(web)
                            .setCallback(umShareListener)
                            .share();
                }
                break;
            case R.id.iv_qq_zone:
                if (!checkLogin(true)) return;
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    return;
                }
                web = getWeb();
                if (web != null) {
                    new ShareAction(InviteFriendActivity.this)
                            .setPlatform(SHARE_MEDIA.QZONE)
                            .withMedia(web)
                            .setCallback(umShareListener)
                            .share();
                }
                break;
            case R.id.iv_pengyou:
                if (!checkLogin(true)) return;
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    return;
                }
                web = getWeb();
                if (web != null) {
                    new ShareAction(InviteFriendActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withMedia(web)
                            .setCallback(umShareListener)
                            .share();
                }
                break;
        }
    }

    public UMWeb getWeb() {
        // The page is built only on the first call that sees a non-empty code. Because web is
        // non-null afterwards, the code is encoded just once.
        if (web == null && !TextUtils.isEmpty(invitation)) {
            // Overwrites the field with the encoded code, so later readers of invitation see the
            // encoded form.
            invitation = URLEncoder.encode(invitation);
            String url = "http://share.example/index.php?s=/home/Notice/index.html&file=share_download&code=";
            url += invitation;
            web = new UMWeb(url);
            web.setTitle("好友邀请");
            web.setThumb(new UMImage(this, R.mipmap.icon));
            web.setDescription("结伴骑行，相约旧识的路。");
        }
        return web;
    }
}
