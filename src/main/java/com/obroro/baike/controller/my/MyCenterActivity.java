/*
 * Builds the personal-center screen: a header with avatar, nickname, ride and save totals, a
 * clickable status and credit line, and a member expiry date, plus taps that open other screens.
 * After the views are bound, showView picks the logged-in or logged-out layout. When logged in, it
 * reads user info, status, refund type and member level from mACache first and calls the API
 * helpers only for what is missing. The network callbacks, the EventBus handler and the login and
 * logout hooks all write the shared fields status, refundType, nickName, creditScore, isIdentified
 * and memberLevelExact, then redraw through setInfo or showExpireTime.
 */
package com.obroro.baike.controller.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.callcenter.UserServiceActivity_;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.membership.MemberCenterActivity;
import com.obroro.baike.controller.membership.MemberCenterActivity_;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.controller.wallet.MyWalletActivity;
import com.obroro.baike.controller.wallet.MyWalletActivity_;
import com.obroro.baike.creditCard.CreditCardActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.model.MemberLevelModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("Registered")
@EActivity(R.layout.activity_mycenter)
public class MyCenterActivity extends BaseBackActivity {

    /**
     * User info last read from mACache under "user_info". It is null when nothing is cached, and
     * that sends showView down the branch that fetches it.
     */
    UserInfoModel.Data userData = null;

    @ViewById(R.id.iv_photo)
    CircleImageView mIvPhoto;

    @ViewById(R.id.btn_login)
    Button mBtnlogin;

    @ViewById(R.id.layout_my_credit)
    RelativeLayout mLayoutCredit;

    @ViewById(R.id.layout_my_title)
    RelativeLayout mLayoutTitle;

    @ViewById(R.id.layout_my_bg)
    RelativeLayout mLayoutmy;

    @ViewById(R.id.layout_total_route)
    LinearLayout mLayTotal;

    @ViewById(R.id.layout_item)
    LinearLayout mLayItem;

    @ViewById(R.id.layout_save)
    LinearLayout mLaySave;

    @ViewById(R.id.tv_ride)
    TextView mTvRide;

    @ViewById(R.id.tv_save)
    TextView mTvSave;

    @ViewById(R.id.view_not_identify_notice)
    View viewIdentifyNotice;

    /**
     * Avatar URL after the replaceAll pass, as handed to the image loader. It is also sent to the
     * member center and invitation screens, and stays null until a non-empty avatar URL has been
     * seen.
     */
    String newUrl;

    /**
     * Placed at the start of the info line. setInfo draws nothing while this is null, so one of
     * showView, loadUser or the status paths must set it first.
     */
    private String nickName;
    private int creditScore;
    /**
     * True when status is "3", or when status is "1" and refundType is "2" or "3". The same test
     * is repeated in showView, the EventBus handler and the getUserStatus callback.
     */
    private boolean isIdentified;

    View layoutMemberCenter;

    View layoutUseGuide;

    /**
     * Null here means logged out or not yet known, and an avatar tap then opens the login screen
     * instead of a status-based screen.
     */
    private String status;
    private String refundType;

    TextView tvInfo;

    TextView memberExpire;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.center_status_bar), false);
        memberExpire = (TextView) findViewById(R.id.member_expire);
        tvInfo = (TextView) findViewById(R.id.btn_info);
        layoutMemberCenter = findViewById(R.id.layout_member_center);
        layoutUseGuide = findViewById(R.id.layout_use_guide);
        layoutUseGuide.setOnClickListener(this);
        layoutMemberCenter.setOnClickListener(this);
        mLayoutCredit.setOnClickListener(this);

        // mutate() gives this view its own drawable state, so alpha 0 makes only this title
        // background transparent and not others that share the same drawable.
        mLayoutTitle.getBackground().mutate().setAlpha(0);
        nickName = null;

        // Start from an empty state; showView then fills nickName, creditScore and isIdentified
        // from the cache or the network.
        if (memberExpire.getVisibility() == View.VISIBLE) {
            memberExpire.setVisibility(View.GONE);
        }

        creditScore = 0;
        isIdentified = false;

        showView();

    }

    private void showView() {
        // Logged-in branch: cached values are drawn at once, and requests are made only where a
        // cache entry is missing.
        if (checkLogin()) {
            tvInfo.setVisibility(View.VISIBLE);
            if (layoutUseGuide.getVisibility() == View.VISIBLE) {
                layoutUseGuide.setVisibility(View.GONE);
            }
            mBtnlogin.setVisibility(View.GONE);

            String mobile = userPreferences.mobileNo().get();

            userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
            if (userData != null) {
                String name = userData.getR1_User().getNickname();
                String iconUrl = userData.getR1_User().getImageUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    newUrl = iconUrl.replaceAll("\\/", "/");
                    ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto); // 头像加载
                }
                mTvRide.setText(String.valueOf(userData.getR5_Riding()));
                mTvSave.setText(String.valueOf(userData.getR3_Save()));

                // getUserStatus caches the status under key "0" and the refund type under
                // "refund_type". An empty status means none was fetched yet, so the request's
                // callback will call setInfo; otherwise the line is drawn now. Example: status "1"
                // with refundType "2" counts as identified, while status "1" with refundType "1"
                // does not.
                status = mACache.getAsString("0");
                refundType = mACache.getAsString("refund_type");
                // An empty nickname falls back to whatever StringUtils.getBarrierPhone makes from
                // the stored mobile number.
                nickName = TextUtils.isEmpty(name) ? StringUtils.getBarrierPhone(mobile) : name;
                if (TextUtils.isEmpty(status)) {
                    getUserStatus(userId);
                } else {
                    getMemberLevel(userId);
                    creditScore = userData.getR4_Credit();
                    isIdentified = ("1".equals(status) && ("2".equals(refundType) || "3".equals(refundType)))
                            || "3".equals(status);
                    setInfo();
                }
            } else {
                // No cached user info: show the default portrait and request both user info and
                // status. Each callback calls setInfo, so the line is drawn whichever returns
                // first and redrawn by the second.
                mIvPhoto.setBackgroundResource(R.drawable.center_head_portrait_default);
                nickName = StringUtils.getBarrierPhone(mobile);
                loadUser(userPreferences.userId().get());
                getUserStatus(userId);
            }

            // getMemberLevel stores its result under "MEMBER_LEVEL". On a miss the request's
            // callback calls showExpireTime; on a hit the expiry is shown straight away.
            memberLevelExact = (MemberLevel) mACache.getAsObject("MEMBER_LEVEL");
            if (memberLevelExact == null) {
                getMemberLevel(userId);
            } else {
                showExpireTime(memberLevelExact);
            }

        } else {
            // Logged-out branch: hide the info line and notice, show the login button and the
            // guide, and clear status so avatar taps lead to login.
            tvInfo.setVisibility(View.GONE);
            viewIdentifyNotice.setVisibility(View.GONE);
            mBtnlogin.setVisibility(View.VISIBLE);
            mIvPhoto.setBackgroundResource(R.drawable.center_head_portrait_default);
            status = null;
            if (memberExpire.getVisibility() == View.VISIBLE) {
                memberExpire.setVisibility(View.GONE);
            }

            if (layoutUseGuide.getVisibility() != View.VISIBLE) {
                layoutUseGuide.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setInfo() {
        // A null nickName means no user data has arrived yet; returning here also keeps
        // nickName.length() below from failing.
        if (nickName == null) {
            return;
        }

        // This local shadows the status field, which is why the click handler reads
        // MyCenterActivity.this.status to get the server code.
        String status = getString(isIdentified ? R.string.status_identified : R.string.status_not_identified);  //已认证 未认证
        // In the center_info template, "*" becomes the status label, "#" the credit score and "$"
        // the nickname. The nick style covers the first nickName.length() characters, so it lands
        // on the name only when the template begins with "$".
        String information = getString(R.string.center_info).replace("*", status).replace("#", String.valueOf(creditScore));
        information = information.replace("$", nickName);

        SpannableString ssInfo = new SpannableString(information);
        ssInfo.setSpan(new TextAppearanceSpan(this, R.style.center_nick), 0, nickName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Two spans split the text at the label: from idx to the label's end, taps act on status;
        // from the label's end to the end of the text, taps open the credit screen, so the score
        // and anything after it form one link.
        int idx = information.indexOf(status);
        ssInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // Not identified and status not "1" opens identity verification. Not identified,
                // status "1" and refundType neither "2" nor "3" opens membership identify. When
                // identified, a tap does nothing.
                if (!isIdentified && !"1".equals(MyCenterActivity.this.status)) {
                    goToIdentifyVerify();
                } else if (!isIdentified && "1".equals(MyCenterActivity.this.status) && !"2".equals(refundType)
                        && !
                        "3".equals(refundType)) {
                    goToMemberShipIdentify();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // White with no underline, so the links look like the surrounding text.
                ds.setColor(getResources().getColor(R.color.white));
                ds.setUnderlineText(false);
            }
        }, idx, idx + status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssInfo.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyCenterActivity.this, CreditActivity_.class);
                startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.white));
                ds.setUnderlineText(false);
            }
        }, idx + status.length(), ssInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvInfo.setText(ssInfo);
        // Without LinkMovementMethod the ClickableSpans never receive taps.
        tvInfo.setMovementMethod(new LinkMovementMethod());
        // The notice view is visible exactly when the user is not identified.
        viewIdentifyNotice.setVisibility(isIdentified ? View.GONE : View.VISIBLE);

    }

    void showExpireTime(MemberLevel memberLevel) {
        if (memberLevel == null) {
            return;
        }
        // Level "0" hides the expiry, levels "1" and "2" show it, and any other value is only
        // logged while the view keeps its current state.
        String level = memberLevel.getR1_Level();

        if ("0".equals(level)) {
            if (memberExpire.getVisibility() == View.VISIBLE) {
                memberExpire.setVisibility(View.GONE);
            }
        } else if ("1".equals(level) || "2".equals(level)) {
            long time = memberLevel.getR3_Etime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // R3_Etime is taken as seconds and multiplied by 1000 for Date's milliseconds; for
            // example, 1500000000 becomes 1500000000000 ms, formatted yyyy-MM-dd in the device's
            // default time zone.
            String date = simpleDateFormat.format(new Date(time * 1000L));

            String temp = getString(R.string.member_time_left);

            // The "*" in member_time_left is replaced by the formatted date.
            memberExpire.setText(temp.replace("*", date));
            if (memberExpire.getVisibility() != View.VISIBLE) {
                memberExpire.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e("mTag", getClass().getSimpleName() + "     member level : " + memberLevel);
        }

    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        // After the base login handling, fetch status and member level for the new user id, then
        // redraw. showView reads the caches now, and the callbacks fill in fresh values when they
        // return.
        super.showLogin(data);

        if (data != null) {
            getUserStatus(data.getR1_UserId());
            getMemberLevel(data.getR1_UserId());
        }
        showView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserStatus(UserStatusModel.Data data) {

        status = data.getR1_Status();
        refundType = data.getR2_RefundType();
        isIdentified = ("1".equals(status) && ("2".equals(refundType) || "3".equals(refundType)))
                || "3".equals(status);

        setInfo();
        getMemberLevel(userId);
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();

        // Clear the level so the wallet and member-center extras don't carry the previous user's
        // level; showView then redraws according to checkLogin.
        memberLevelExact = null;

        showView();
    }

    private void loadUser(String userId) {
        // No request is made for an empty id.
        if (TextUtils.isEmpty(userId)) return;

        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel model) {
                super.onApiCallback(response, model);
                // A failed response, a null model or a code other than API_CODE_OK leaves both the
                // screen and the cache unchanged.
                if (!response.isSuccessful())
                    return;

                if (model == null)
                    return;

                if (model.code.equals(Config.API_CODE_OK)) {
                    String mobile = userPreferences.mobileNo().get();
                    UserInfoModel.Data data = model.getData();

                    if (data != null) {
                        String name = data.getR1_User().getNickname();
                        nickName = TextUtils.isEmpty(name) ? StringUtils.getBarrierPhone(mobile) : name;
                        creditScore = data.getR4_Credit();
                        // Drawn with the current isIdentified, which stays false until a status
                        // result arrives and setInfo runs again.
                        setInfo();

                        String iconUrl = data.getR1_User().getImageUrl();
                        if (!TextUtils.isEmpty(iconUrl)) {
                            newUrl = iconUrl.replaceAll("\\/", "/");
                            ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto); // 头像加载
                        }
                        mTvRide.setText(String.valueOf(data.getR5_Riding()));
                        mTvSave.setText(String.valueOf(data.getR3_Save()));
                    }

                    // Stored even when data is null; showView and the status callback read this
                    // entry later.
                    mACache.put("user_info", data);
                }
            }
        });
    }

    @Click({R.id.btn_login, R.id.layout_my_wallet,
            R.id.layout_my_route, R.id.iv_photo, R.id.iv_setting, R.id.layout_guide, R.id.layout_my_msg, R.id
            .layout_invitation})
    void Click(View v) {
        // AndroidAnnotations binds this method to the listed ids. The member-center, use-guide and
        // credit layouts are not listed; onClick below handles them through the listeners set in
        // initUI.
        switch (v.getId()) {
            case R.id.btn_login:
                Intent it = new Intent(this, LoginActivity_.class);
                startActivity(it);
                break;
            case R.id.layout_my_wallet:
                Intent intent = new Intent(this, MyWalletActivity_.class);

                // Passes the member level only when it is known, so the wallet screen may get no
                // level extra.
                if (memberLevelExact != null) {
                    intent.putExtra(MyWalletActivity.keyMemberLevel, memberLevelExact);
                }
                startActivity(intent);
                break;
            case R.id.layout_my_route:
                Intent intent1 = new Intent(this, MyRouteActivity_.class);
                startActivity(intent1);
                break;
            case R.id.iv_photo:
                // Avatar tap: null status goes to login. Status "1" with refundType "2" or "3"
                // opens personal data, and with "1" opens membership identify. Status "2" opens
                // identity verification, "3" opens personal data, and any other value does
                // nothing.
                if (status == null) {
                    Intent it1 = new Intent(this, LoginActivity_.class);
                    startActivity(it1);
                } else {
                    switch (status) {
                        case "1":
                            if ("2".equals(refundType) || "3".equals(refundType)) {
                                Intent i = new Intent(this, PersonalDataActivity_.class);
                                startActivity(i);
                            } else if ("1".equals(refundType)) {
                                goToMemberShipIdentify();
                            }
                            break;
                        case "2":
                            goToIdentifyVerify();
                            break;
                        case "3":
                            Intent intent3 = new Intent(this, PersonalDataActivity_.class);
                            startActivity(intent3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.iv_setting:
                Intent intent4 = new Intent(this, SettingActiviy_.class);
                startActivity(intent4);
                break;
            case R.id.layout_guide:
                startActivity(new Intent(this, UserServiceActivity_.class));
                break;
            case R.id.layout_my_msg:
                Intent intent5 = new Intent(this, MyMsgActivity_.class);
                startActivity(intent5);
                break;
            case R.id.layout_invitation:
                Intent intent6 = new Intent(this, InviteFriendActivity_.class);
                // newUrl may still be null here, and then the extra is null.
                intent6.putExtra(InviteFriendActivity.keyHeadViewUrl, newUrl);
                startActivity(intent6);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Views are matched by id against the ones registered with setOnClickListener(this) in
        // initUI, after the base class has handled the click.
        if (id == layoutMemberCenter.getId()) {
            goToMemberCenter();
        } else if (id == layoutUseGuide.getId()) {
            goToInstructionActivity();
        } else if (id == mLayoutCredit.getId()) {
            goToMyCreditCard();
        }

    }

    /**
     * Request code for the member-center screen, checked in onActivityResult.
     */
    final private int GO_TO_MEMBER_CENTER = 5;

    MemberLevel memberLevelExact;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the member center returns RESULT_MEMBER_CHANGE with an intent. The new
        // level replaces the in-memory one, but the "MEMBER_LEVEL" cache entry is left as it was.
        if (requestCode == GO_TO_MEMBER_CENTER && resultCode == MemberCenterActivity.RESULT_MEMBER_CHANGE && data
                != null) {

            if (data.hasExtra(MemberCenterActivity.keyMemberIdentity)) {
                memberLevelExact = (MemberLevel) data.getSerializableExtra(MemberCenterActivity.keyMemberIdentity);
                showExpireTime(memberLevelExact);
            }

        }
    }

    void goToIdentifyVerify() {
        Intent intent = new Intent(this, IdentityVerifyActivity_.class);
        startActivity(intent);
    }

    void goToMemberShipIdentify() {
        Intent intent = new Intent(this, MemberShipIdentify_.class);
        startActivity(intent);
    }

    private void goToMemberCenter() {
        Log.i("mTag", "goToMemberCenter: identity " + " nickName " + nickName + " url : " + newUrl);
        Intent intent = new Intent(this, MemberCenterActivity_.class);
        // Each extra is added only when its value is present, so the member center gets whichever
        // of level, name and photo are known.
        if (memberLevelExact != null) {
            intent.putExtra(MemberCenterActivity.keyMemberIdentity, memberLevelExact);
        }
        if (!TextUtils.isEmpty(nickName)) {
            intent.putExtra(MemberCenterActivity.keyMemberName, nickName);
        }
        if (!TextUtils.isEmpty(newUrl)) {
            intent.putExtra(MemberCenterActivity.keyPhotoUrl, newUrl);
        }
        startActivityForResult(intent, GO_TO_MEMBER_CENTER);
    }

    private void goToInstructionActivity() {
        Intent intent = new Intent(this, InstructionActivity_.class);
        startActivity(intent);
    }

    private void goToMyCreditCard() {
        Intent intent = new Intent(this, CreditCardActivity_.class);
        startActivity(intent);
    }

    private void getUserStatus(String userId) {
        // No request is made for an empty id.
        if (TextUtils.isEmpty(userId))
            return;

        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "", new ApiCallback<UserStatusModel>() {
            @Override
            public void onApiCallback(HttpResponse response, UserStatusModel model, boolean isFromCache) {
                super.onApiCallback(response, model, isFromCache);
                if (!response.isSuccessful())
                    return;

                if (model == null)
                    return;

                if (model.code.equals(Config.API_CODE_OK)) {
                    status = model.getData().getR1_Status();
                    refundType = model.getData().getR2_RefundType();

                    // Both values are cached so the next showView can draw the info line without a
                    // request.
                    mACache.put("refund_type", refundType);
                    //状态缓存
                    mACache.put("0", status);

                    userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
                    // The credit score comes from cached user info, or 0 when none is cached,
                    // because this response carries no score.
                    creditScore = userData == null ? 0 : userData.getR4_Credit();

                    if (userData != null) {
                        userData.setR4_Credit(creditScore);
                    }

                    // Same identification rule as elsewhere; for example, status "3" is identified
                    // whatever the refund type.
                    isIdentified = ("1".equals(status) && ("2".equals(refundType) || "3".equals(refundType)))
                            || "3".equals(status);

                    setInfo();
                }
            }
        });

    }

    private void getMemberLevel(String userId) {
        // Skips the request when not logged in, so a logged-out screen never receives a level.
        if (!checkLogin())
            return;

        apiHelper.getMemberLevel(userId, getHttpUIDelegate(), "", new ApiCallback<MemberLevelModel>() {
            @Override
            public void onApiCallback(HttpResponse response, MemberLevelModel model, boolean isFromCache) {
                super.onApiCallback(response, model, isFromCache);
                // Cached responses are ignored, so only a fresh network result replaces the level.
                if (isFromCache)
                    return;
                if (!response.isSuccessful())
                    return;

                if (model == null)
                    return;

                if (Config.API_CODE_OK.equals(model.code)) {
                    memberLevelExact = model.getData();
                    // A null level is still stored, which makes the next showView call
                    // getMemberLevel again; the return below then skips drawing.
                    mACache.put("MEMBER_LEVEL", memberLevelExact);
                    if (memberLevelExact == null)
                        return;
                    showExpireTime(memberLevelExact);
                }
            }

        });
    }

}
