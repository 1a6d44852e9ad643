/*
 * Shows the member center: the user's membership tier, its privileges, the expiry date, and one
 * button that either upgrades or renews. showLogin reads the launching intent's extras (a
 * serialized MemberLevel, photo URL, nickname) into memberIdentity and memberLevel, then calls
 * showPrivilege and showMemberLevel, which read those two fields to pick texts, icons and button
 * state. Upgrading goes through a confirm dialog to upGrade, and then getMemberLevel refreshes the
 * level from the server. Renewing opens the recharge screen, and onActivityResult takes back a
 * MemberLevel. Both paths hand the new level to the caller under RESULT_MEMBER_CHANGE.
 */
package com.obroro.baike.controller.membership;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.Fragment.MemberCenterDividendFragment;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.wallet.MyWalletActivity;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.controller.wallet.RechargeActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.model.MemberLevelModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.ImageLoaderManager;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Layout binding is done by the annotation framework, so views are only valid from initUI onward;
 * every other method here assumes initUI has run.
 */
@EActivity(R.layout.activity_member_center)
public class MemberCenterActivity extends BaseBackActivity {
    /**
     * 会员类别.
     */
    public static String memberNoLogin = "-1";
    /**
     * Tier codes are compared by equals against MemberLevel.getR1_Level() and memberIdentity; only
     * "0" enables the upgrade button.
     */
    public static String memberNormal = "0";
    public static String memberVIP = "1";
    public static String memberDividend = "2";

    /**
     * 传递数据的key.
     */
    public static String keyPhotoUrl = "4";
    /**
     * Extra keys are shared between the launching intent and the result intents; keyMemberIdentity
     * always carries a serialized MemberLevel, not a plain string.
     */
    public static String keyMemberName = "5";
    public static String keyMemberIdentity = "6";
    /**
     * 返回的结果.
     */
    public static int RESULT_MEMBER_CHANGE = 5;

    /**
     * 会员中心的UI
     */
    private ImageView headPhoto;
    private TextView nickName;
    private TextView tvMemberLevel;
    private TextView tvMemberDescription;
    private Button memberUpgrade;
    private LinearLayout privilegeLayout;
    private TextView memberPrivilegeTitle;

    /**
     * 显示会员权益不同的地方的容器
     */
    private View memberDifferContainer;


    /**
     * Tier code that drives which branch showPrivilege and showMemberLevel take; it stays null
     * when the launching intent has no level extra and becomes memberVIP after a successful
     * upgrade.
     */
    private String memberIdentity;
    /**
     * Source of the expiry time shown for VIP and dividend members; replaced by onActivityResult
     * and getMemberLevel, independently of memberIdentity.
     */
    MemberLevel memberLevel;
    /**
     * Built lazily on the first upgrade click and reused afterwards; onDestroy dismisses and
     * clears it.
     */
    private MyCustomDialog upgradeDialog;

    private String TAG = "mTag";

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.dividend_bg), false);
        View memberCenterInfo = findViewById(R.id.member_center_info);
        View memberTop = findViewById(R.id.member_top);
        View memberCenterBg = findViewById(R.id.member_center_bg);
        memberDifferContainer = findViewById(R.id.member_center_differ);
        privilegeLayout = (LinearLayout) findViewById(R.id.privilege_layout);
        headPhoto = (ImageView) findViewById(R.id.member_center_head_photo);
        nickName = (TextView) findViewById(R.id.member_center_nick_name);
        tvMemberLevel = (TextView) findViewById(R.id.tv_member_level);
        tvMemberDescription = (TextView) findViewById(R.id.tv_member_description);
        memberUpgrade = (Button) findViewById(R.id.bt_member_upgrade);
        memberPrivilegeTitle = (TextView) findViewById(R.id.member_privilege_title);
        // Sizing runs before any content is filled in, so the header card has its final size when
        // the texts are set.
        setMemberInfoSize(memberTop, memberCenterInfo, memberCenterBg);

        // Reset so that values left from an earlier run are not reused; showLogin fills them again
        // from the intent.
        memberLevel = null;
        memberIdentity = null;
        upgradeDialog = null;
        // showLogin runs whether or not the user is logged in, so the intent data is shown either
        // way, and its later setEnabled calls decide the button's final state.
        if (!checkLogin()) {
            showLogOut();
        }
        showLogin(null);
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        // Only disables; re-enabling is left to showPrivilege and showMemberLevel.
        if (memberUpgrade.isEnabled()) {
            memberUpgrade.setEnabled(false);
        }
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        Intent intent = getIntent();
        // Without this extra, memberIdentity stays null. showMemberLevel then takes the
        // ordinary-member branch, and its final check disables the button because null is not "0".
        if (intent.hasExtra(keyMemberIdentity)) {
            memberLevel = (MemberLevel) intent.getSerializableExtra(keyMemberIdentity);
            memberIdentity = memberLevel.getR1_Level();
            Log.i(TAG, "showLogin: member identify: " + memberIdentity);
            // Dividend members get an extra fragment inside memberDifferContainer before the
            // privilege rows are built.
            if (memberDividend.equals(memberIdentity)) {
                showDividendMember(memberDifferContainer);
            }
            showPrivilege(memberIdentity, privilegeLayout);
        }

        if (intent.hasExtra(keyPhotoUrl)) {
            String photoUrl = intent.getStringExtra(keyPhotoUrl);
            Log.i(TAG, "showLogin: url: " + photoUrl);
            if (!TextUtils.isEmpty(photoUrl)) {
                ImageLoaderManager.setLoadPhoto(photoUrl, headPhoto);
            }
        }

        if (intent.hasExtra(keyMemberName)) {
            String nick = intent.getStringExtra(keyMemberName);
            Log.i(TAG, "showLogin: nickName : " + nick);
            if (!TextUtils.isEmpty(nick)) {
                nickName.setText(nick);
            }
        }

        showMemberLevel(tvMemberDescription, memberUpgrade);
    }

    /**
     * 显示会员权益
     */
    private void showPrivilege(String memberIdentity, LinearLayout privilegeLayout) {
        // The title and subtitle arrays are read by the same index, so each must hold at least as
        // many entries as the row count chosen below (2, or 3 for dividend).
        String[] privilege = getResources().getStringArray(R.array.member_center_privilege);
        String[] privilegeSub;
        if (memberDividend.equals(memberIdentity))
            privilegeSub = getResources().getStringArray(R.array.member_center_dividend_sub);
        else {
            privilegeSub = getResources().getStringArray(R.array.member_center_normal_sub);
        }
        if (!TextUtils.isEmpty(memberIdentity)) {
            // The layout starts with a single child, so rows are added only on the first call;
            // later calls, such as the one after an upgrade, only refresh the label and button.
            if (privilegeLayout.getChildCount() == 1) {//避免重复添加
                int length = 2;
                if (memberDividend.equals(memberIdentity)) {
                    length = 3;
                }
                for (int i = 0; i < length; i++) {
                    TextView textView = new TextView(MemberCenterActivity.this);
                    // Each row is the title, a newline, then the subtitle. The first span styles
                    // only the title; the second covers the newline and subtitle in the small
                    // style.
                    SpannableString spannableString = new SpannableString(privilege[i] + "\n" + privilegeSub[i]);
                    spannableString.setSpan(new TextAppearanceSpan(this, R.style.MemberCenterShortDescription), 0, privilege[i].length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new TextAppearanceSpan(this, R.style.MemberCenterTextSmall),
                            privilege[i].length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableString);
                    textView.setLineSpacing(getResources().getDimension(R.dimen.dividend_description_space), 1.f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = (int) getResources().getDimension(R.dimen.dividend_description_start_margin);
                    params.rightMargin = (int) getResources().getDimension(R.dimen.dividend_description_end_margin);
                    params.topMargin = (int) getResources().getDimension(R.dimen.dividend_description_top_margin);
                    textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dividend_drawable_padding));
                    textView.setPadding((int) getResources().getDimension(R.dimen.dividend_description_start_margin),
                            (int) getResources().getDimension(R.dimen.dividend_description_top_margin),
                            (int) getResources().getDimension(R.dimen.dividend_description_end_margin), 0);
                    // Icons go by position: dividend (3 rows) gets free_icon, mf_icon, fh_icon;
                    // other tiers (2 rows) get free_icon then fh_icon, because index 1 is already
                    // length - 1.
                    if (i == 0) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.free_icon), null, null, null);
                    } else if (i == length - 1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fh_icon), null, null, null);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.mf_icon), null, null, null);
                    }
                    privilegeLayout.addView(textView);
                }
            }
        }

        // The upgrade action is open only to ordinary members; VIP, dividend, null and "-1" all
        // disable it.
        if (memberNormal.equals(memberIdentity)) {
            memberUpgrade.setEnabled(true);
        } else {
            memberUpgrade.setEnabled(false);
        }

        // For an identity that matches no tier, such as null, the label keeps whatever text it
        // already had.
        if (memberNormal.equals(memberIdentity)) {
            tvMemberLevel.setText(getString(R.string.normal_member));
        } else if (memberVIP.equals(memberIdentity)) {
            tvMemberLevel.setText(getString(R.string.vip_member));
        } else if (memberDividend.equals(memberIdentity)) {
            tvMemberLevel.setText(getString(R.string.dividend_member));
            memberPrivilegeTitle.setText(getString(R.string.dividend_member_privilege_title));
        }
    }

    /**
     * 显示会员等级 区分普通会员，VIP会员，分红会员
     *
     * @param textView 描述会员特权中的文字
     * @param button   续费或升级按钮
     */
    void showMemberLevel(TextView textView, Button button) {
        Log.i(TAG, "showMemberLevel: member identity " + memberIdentity);
        // VIP and dividend share the renew layout; every other identity falls through to the
        // upgrade layout.
        if (memberDividend.equals(memberIdentity) || memberVIP.equals(memberIdentity)) {//VIP会员 分红会员
            // -1 marks an unknown expiry, and the all-zero date string is shown when memberLevel
            // is missing or its own level is not VIP or dividend.
            long expire = -1;
            String expireDate = "0000-00-00";
            if (memberLevel != null) {
                if (memberVIP.equals(memberLevel.getR1_Level()) || memberDividend.equals(memberLevel.getR1_Level())) {
                    expire = memberLevel.getR3_Etime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // R3_Etime is in seconds, so it is multiplied by 1000 for the millisecond
                    // value SimpleDateFormat expects; the product is computed in long, so it does
                    // not overflow.
                    expireDate = sdf.format(expire * 1000);
                }
            }
            // The template holds a "*" placeholder that is replaced by the date. indexOf then
            // finds the date again, so it can be enlarged 1.5x and recoloured.
            String description = getString(R.string.member_center_expire_description).replace("*", expireDate);
            SpannableString spannableString = new SpannableString(description);
            int start = description.indexOf(expireDate);

            spannableString.setSpan(new RelativeSizeSpan(1.5f), start, start + expireDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_color1)), start, start + expireDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            button.setText(getString(R.string.member_renew));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tier code is passed as the payment type, and renew compares it against
                    // RechargeActivity's type constants.
                    renew(memberIdentity);
                }
            });

            // Renewing is allowed only once the membership has lapsed. With expire = -1 or any
            // expire later than now (both in seconds), the button stays disabled; an expire equal
            // to or before now enables it.
            long now = System.currentTimeMillis() / 1000;
            if (expire == -1 || expire > now) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }

        } else {//普通会员
            // The ordinary-member text is a subtitle plus a second line; its "*" marks where a
            // crown icon is drawn in place of that character.
            String description = getString(R.string.normal_description);
            String more = getString(R.string.normal_description_more);
            SpannableString spannableString = new SpannableString(description + "\n" + more);
            spannableString.setSpan(new TextAppearanceSpan(this, R.style.MemberCenterSubTitle), 0,
                    description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Drawable drawable = getResources().getDrawable(R.drawable.hg_icon);
            Rect bounds = new Rect(12, 0, 0, 0);
            drawable.getPadding(bounds);
            // A custom span is used so that the icon's size and vertical position can be set by
            // hand instead of sitting on the baseline.
            DynamicDrawableSpan imageSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                @Override
                public Drawable getDrawable() {
                    // Each call loads a fresh drawable fixed at 50x40 px. getSize returns its
                    // right edge as the span width, so zero bounds would give the icon no room.
                    Drawable d = getResources().getDrawable(R.drawable.hg_icon);
                    d.setBounds(0, 0, 50, 40);//不能为零
                    return d;
                }

                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable drawable = getDrawable();
                    canvas.save();
                    // Centres the 40 px icon in the line box, then shifts it up by 4 px (the 8 is
                    // halved). Example: top 0 and bottom 60 give (60 - 40 - 8) / 2 = 6, so the
                    // icon is drawn 6 px below the line top.
                    int transY = ((bottom - top) - drawable.getBounds().bottom - 8) / 2 + top;
                    canvas.translate(x, transY);
                    drawable.draw(canvas);
                    canvas.restore();
                }

                @Override
                public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

                    // When metrics are requested, the line is resized around the icon. Example:
                    // drawable height 40 and font height 40 give half 20 and quarter 10, so
                    // ascent/top = -30 and descent/bottom = 10, a 40 px line matching the icon;
                    // the width returned is 50.
                    Drawable d = getDrawable();
                    Rect rect = d.getBounds();
                    if (fm != null) {
                        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                        int fontHeight = fmPaint.bottom - fmPaint.top;
                        int halfDrHeight = (rect.bottom - rect.top) / 2;
                        int quarterFontHeight = fontHeight / 4;
                        int bottom = halfDrHeight - quarterFontHeight;
                        fm.ascent = -(halfDrHeight + quarterFontHeight);
                        fm.top = -(halfDrHeight + quarterFontHeight);
                        fm.bottom = bottom;
                        fm.descent = bottom;
                    }
                    return rect.right;
                }
            };
            // The index is taken on description, which is the start of the spannable text, so it
            // is also the position of the "*" there; the span covers exactly that one character.
            int drawIndex = description.indexOf("*");
            spannableString.setSpan(imageSpan, drawIndex, drawIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            button.setText(R.string.member_update);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is created once and its confirm callback keeps using it on later
                    // clicks.
                    if (upgradeDialog == null) {
                        String[] buttons = new String[]{getString(R.string.button_cancel), getString(R.string.confirm)};
                        upgradeDialog = new MyCustomDialog(MemberCenterActivity.this, buttons, getString(R.string.dialog_upgrade_title),
                                getString(R.string.dialog_upgrade_content), new MyCustomDialog.OnCustomDialogListener() {
                            @Override
                            public void back(View view) {
                                int id = view.getId();
                                // Only the confirm button starts the upgrade; cancel just closes
                                // the dialog.
                                if (id == R.id.btn_confirmd) {
                                    upGrade(userId);
                                }
                            }
                        }, R.layout.member_dialog);
                    }
                    upgradeDialog.show();
                }
            });
            // Any identity other than "0", including null, leaves the upgrade button disabled.
            if (!memberNormal.equals(memberIdentity)) {
                button.setEnabled(false);
            }
        }

    }

    /**
     * 升级到VIP会员
     *
     * @param userId 用户ID
     */
    void upGrade(String userId) {
        Log.i(TAG, "upGrade: up grade to vip ");
        // checkLogin(true) is the guard variant used before an action; the request is not sent
        // when it fails.
        if (!checkLogin(true))return;
        apiHelper.normalUpGradeVip(userId, getHttpUIDelegate(), getString(R.string.process_upgrade)
                , new ApiCallback<BaseDTOModel>() {
                    @Override
                    public void onApiCallback(HttpResponse response, BaseDTOModel data, boolean abort) {
                        super.onApiCallback(response, data, abort);
                        // On an unsuccessful HTTP response nothing is shown here; a non-OK server
                        // code shows the server's message instead.
                        if (response.isSuccessful()) {
                            if (Config.API_CODE_OK.equals(data.code)) {
                                toast(R.string.success_upgrade);
                                // The tier is switched to VIP locally right away, so showPrivilege
                                // updates the label and disables the button. The new expiry text
                                // appears only after getMemberLevel answers.
                                memberIdentity = memberVIP;
                                showPrivilege(memberIdentity, privilegeLayout);
                                getMemberLevel(userId);
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    /**
     * 续费
     */
    void renew(String type) {
        // The deposit info is read from the cache under "foregift"; if it is missing or empty,
        // renewing silently does nothing.
        String deposit = mACache.getAsString("foregift");
        if (TextUtils.isEmpty(deposit)) return;
        Intent intent = new Intent(this, RechargeActivity_.class);
        // ACache.getDeposit picks the amount for this payment type from the cached deposit info,
        // and its string result is parsed as a float for the recharge screen.
        intent.putExtra(RechargeActivity.AMOUNT, Float.parseFloat(ACache.getDeposit(deposit, type)));
        intent.putExtra(RechargeShowFragment.keyPayType, type);
        String titleText;
        String titleDescription;
        String buttonText;
        // Dividend and VIP types get their own button, title and description texts; any other type
        // falls back to the plain deposit texts.
        if (RechargeActivity.TYPE_DIVIDEND_DEPOSIT.equals(type)) {
            buttonText = getString(R.string.recharge_dividend_pay);
            titleText = getString(R.string.recharge_dividend_pay_title);
            titleDescription = getString(R.string.recharge_dividend_pay_description);
        } else if (RechargeActivity.TYPE_VIP_DEPOSIT.equals(type)) {
            buttonText = getString(R.string.recharge_vip_pay);
            titleText = getString(R.string.recharge_vip_pay_title);
            titleDescription = getString(R.string.recharge_vip_pay_description);
        } else {
            buttonText = getString(R.string.recharge_deposit_pay);
            titleText = getString(R.string.recharge_deposit_pay_title);
            titleDescription = getString(R.string.recharge_deposit_pay_description);
        }
        intent.putExtra(RechargeActivity.TITLE_TEXT, buttonText);
        intent.putExtra(RechargeShowFragment.keyTitle, titleText);
        intent.putExtra(RechargeShowFragment.keyDescription, titleDescription);
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(intent, MyWalletActivity.PAY_DEPOSITE);
    }

    /**
     * 显示分红会员
     */
    private void showDividendMember(View view) {
        // Each call adds a new fragment into the container, identified by its view id.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = new MemberCenterDividendFragment();
        transaction.add(view.getId(), fragment);
        // commitAllowingStateLoss lets the commit go through even after the activity state was
        // saved, at the cost of the fragment possibly not surviving a restore.
        transaction.commitAllowingStateLoss();
    }


    /**
     * 适配各个手机分辨率的会员信息
     */
    void setMemberInfoSize(View memberTop, View memberCenterInfo, View memberCenterBg) {
        WindowInfo windowInfo = new WindowInfo(this);
        int width = windowInfo.getWidth();
        int height;

        int statusHeight = StatusUtil.getStatusHeight(this);

        // measure(0, 0) is an UNSPECIFIED spec, so the background reports its natural height; it
        // is then stretched to the full screen width at that height.
        memberCenterBg.measure(0, 0);
        height = memberCenterBg.getMeasuredHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // The negative top margin of the status bar height pulls the background up under the
        // status bar, which initUI has coloured to match.
        layoutParams.topMargin = -statusHeight;
        memberCenterBg.setLayoutParams(layoutParams);


        float titleHeight = getResources().getDimension(R.dimen.layout_title_height);
        // The info card is the screen width minus both side margins, with height 0.574 of that and
        // top margin 0.09056 of the screen width. Example: a 1080 px screen with 40 px margins
        // gives 1000 x 574 and a top margin of 97.
        int infoWidth = (int) (width - getResources().getDimension(R.dimen.member_info_left_margin)
                - getResources().getDimension(R.dimen.member_info_right_margin));
        int infoHeight = (int) (infoWidth * 0.574);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams
                (infoWidth, infoHeight);
        linearLayoutParams.topMargin = (int) (width * 0.09056);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        memberCenterInfo.setLayoutParams(linearLayoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the renew flow's request code with RESULT_OK is handled; a cancelled payment leaves
        // the screen unchanged.
        if (requestCode == MyWalletActivity.PAY_DEPOSITE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra(keyMemberIdentity)) {
                    Serializable serializable = data.getSerializableExtra(keyMemberIdentity);
                    // The returned MemberLevel replaces the current one, and the same intent is
                    // passed on as this screen's result. memberIdentity is not changed, so
                    // showMemberLevel keeps its branch and only the expiry text and button state
                    // follow the new model.
                    if (serializable != null && serializable instanceof MemberLevel) {
                        memberLevel = (MemberLevel) serializable;
                        setResult(RESULT_MEMBER_CHANGE, data);
                        showMemberLevel(tvMemberDescription, memberUpgrade);
                    }
                }
            }
        }
    }

    /**
     * Fetches the current level after an upgrade and returns quietly if the user is not logged in.
     */
    private void getMemberLevel(final String userId) {
        if (!checkLogin()) return;
        apiHelper.getMemberLevel(userId, getHttpUIDelegate(), "", new ApiCallback<MemberLevelModel>() {
            @Override
            public void onApiCallback(HttpResponse response, MemberLevelModel model, boolean abort) {
                super.onApiCallback(response, model, abort);
                // Aborted requests and empty bodies are ignored, so the screen keeps its last
                // state.
                if (abort)
                    return;
                if (response.isSuccessful()) {
                    if (model == null) {
                        return;
                    }
                    if (Config.API_CODE_OK.equals(model.code)) {
                        // The fresh level is cached under "MEMBER_LEVEL" and sent as the result,
                        // so the caller can refresh. The redraw takes the VIP branch because
                        // upGrade has already set memberIdentity.
                        memberLevel = model.getData();
                        mACache.put("MEMBER_LEVEL", memberLevel);
                        Intent data = new Intent();
                        data.putExtra(keyMemberIdentity, memberLevel);
                        setResult(RESULT_MEMBER_CHANGE, data);
                        showMemberLevel(tvMemberDescription, memberUpgrade);
                    }
                }
            }
        });
    }
}
