/*
 * Drives a two-step SMS login. The user types a phone number into one digit-input fragment, which
 * triggers a signed request for a verification code. The screen then swaps to a second fragment
 * for the code, and a complete code triggers the login request. Both fragments report back through
 * onNumberInputFinish, and the tags "phone" and "code" given when they are added tell them apart.
 * After every successful code request, a background thread and mHandler run a 60-second countdown
 * on the resend button. A successful login stores the credentials, posts the login data on
 * EventBus and closes the activity.
 */
package com.obroro.baike.controller.login;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.Fragment.InputNoFragment;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.MD5;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;
import com.obroro.baike.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * @description: 登录页面
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_phoneno)
public class LoginActivity extends BaseActivity implements InputNoFragment.OnFragmentInteractionListener {
    /**
     * Created in initUI. phoneFragment's text is read back whenever a code is requested or a login
     * is attempted, so both fragments must exist before any click or input callback arrives.
     */
    InputNoFragment phoneFragment, passFragment;
    /**
     * The verify/resend button. It stays disabled except after a code request gets an answer,
     * after a phone entry fails validation in onClick, or when the countdown reaches zero.
     */
    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    /**
     * Containers that host the fragments; their view ids serve as the fragment container ids. Only
     * one is visible at a time, and mEtCode stays hidden until a code has been sent.
     */
    View mEtCode;
    View mEtPhone;
    TextView mInputNotice;
    TextView subTitle;

    @AfterViews
    void initUI() {
        // Disabled before the login check. If a user is already logged in, the activity closes
        // before any fragment is created.
        mTvVerify.setEnabled(false);
        if (checkLogin()) {
            finish();
            return;
        }
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        mInputNotice = (TextView) findViewById(R.id.login_input_notice);
        subTitle = (TextView) findViewById(R.id.login_subtitle);
        mEtPhone = findViewById(R.id.et_phone);
        mEtCode = findViewById(R.id.et_code);

        // Both fragments share height, colour, size, background and gap. They differ only in digit
        // count (phone_length versus pass_length), which is passed as a string, like the height.
        int textHeight = (int) getResources().getDimension(R.dimen.login_et_height);
        int textLine = getResources().getInteger(R.integer.phone_length);
        int textcolor = Color.BLACK;
        Log.i("mTag", "initUI: text color " + textcolor);
        int textSize = (int) getResources().getDimension(R.dimen.login_phone_size);
        int bg = R.drawable.shape_text_login;
        int textGap = (int) getResources().getDimension(R.dimen.login_et_gap);
        phoneFragment = InputNoFragment.newInstance(textHeight + "", textLine + "", textcolor,
                textSize, bg, textGap, 2 + "");
        passFragment = InputNoFragment.newInstance(textHeight + "", getResources().getInteger(R.integer.pass_length) + "",
                textcolor, textSize, bg, textGap, 2 + "");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction beginTransaction = fm.beginTransaction();
        // The tags "phone" and "code" are what onNumberInputFinish receives to tell which field
        // finished, so they must match the checks there.
        beginTransaction.add(mEtPhone.getId(), phoneFragment, "phone");
        beginTransaction.add(mEtCode.getId(), passFragment, "code");
        // commitAllowingStateLoss lets the transaction go through even if the activity state was
        // already saved. The cost is that this transaction may not be restored from that state.
        beginTransaction.commitAllowingStateLoss();
        mEtCode.setVisibility(View.GONE);
        // Focus is requested after one second, which gives the fragment transaction time to attach
        // phoneFragment's views. It is posted on handler so that onDestroy can cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneFragment.getFocus();
            }
        }, 1000);
    }

    @Click({R.id.iv_back, R.id.tv_verify})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_verify:
                // Disabled while the request is outstanding so a second tap can't send a
                // duplicate. Both paths turn it back on: the response callback, or the else branch
                // below.
                mTvVerify.setEnabled(false);
                String phone = phoneFragment.getText();
                // Requires exactly 11 characters plus StringUtils.checkMobileNO.
                // onNumberInputFinish checks the length against the phone_length resource instead.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11 && StringUtils.checkMobileNO(phone)) {
                    // The signature is the MD5 of the phone number followed by the last and
                    // third-to-last digits of the millisecond timestamp, and the full timestamp is
                    // sent with it. For a timestamp ending in 456, the hashed text is the phone
                    // number + "6" + "4".
                    String time = String.valueOf(System.currentTimeMillis());
                    char a = time.charAt(time.length() - 1);
                    char b = time.charAt(time.length() - 3);
                    String sign = MD5.md5Php(phone + String.valueOf(a) + String.valueOf(b));
                    apiHelper.sendCode(phone, time, sign, getHttpUIDelegate(), getString(R.string.geting_verify),
                            new ApiCallback<BaseDTOModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse resp, BaseDTOModel baseDTOModel) {
                                    super.onApiCallback(resp, baseDTOModel);
                                    // Re-enabled on any response so the user can retry after a
                                    // failure; count() disables it again on success.
                                    mTvVerify.setEnabled(true);
                                    if (resp.isSuccessful()) {
                                        if (baseDTOModel == null) {
                                            return;
                                        }
                                        // Only an OK code starts the countdown; any other code
                                        // shows the server's codeMsg. A response that is not
                                        // successful leaves everything to the base callback.
                                        if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                                            toast(R.string.verify_sucess);
                                            count();
                                        } else {
                                            toast(baseDTOModel.codeMsg);
                                        }
                                    }
                                }
                            });
                } else {
                    mTvVerify.setEnabled(true);
                    toast("请输入正确的手机号");
                }
                break;
        }
    }

    /**
     * Sends the login request with the app version, device model and SDK level. It returns without
     * a request if any of the string arguments is null.
     */
    private void Login(final String phoneNo, final String pass) {
        String ver = VerUtil.getVer(this);
        String model = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (phoneNo == null || pass == null || ver == null || model == null) {
            return;
        }
        apiHelper.Login(phoneNo, pass, ver, model, 0, String.valueOf(sdkVersion),
                getHttpUIDelegate(), "登录中", new ApiCallback<LoginModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse resp, LoginModel ldm) {
                        super.onApiCallback(resp, ldm);
                        if (resp.isSuccessful()) {
                            if (ldm == null) {
                                return;
                            }
                            if (ldm.code.equals(Config.API_CODE_OK)) {
                                // Stores the user id, phone number and access token in
                                // preferences. The certification value goes under cache key "0",
                                // and the deposit, VIP and bonus figures, combined by
                                // ACache.saveDeposit, go under "foregift". EventBus subscribers
                                // receive the login data before the activity finishes.
                                userPreferences.userId().put(ldm.getData().getR1_UserId());
                                userPreferences.mobileNo().put(phoneNo);
                                userPreferences.accessToken().put(ldm.getData().getR2_AccessToken());
                                mACache.put("0", ldm.getData().getR3_Certification());
                                mACache.put("foregift", ACache.saveDeposit(ldm.getData().getR4_Foregift() + "",
                                        ldm.getData().getR5_VipNum() + "", ldm.getData().getR6_BonusNum() + ""));
                                toast("登陆成功");
                                EventBus.getDefault().post(ldm.getData());
                                finish();
                            } else {
                                toast(ldm.codeMsg);
                            }
                        }
                    }
                });
    }

    /**
     * The worker thread never touches views; each tick goes through mHandler to the thread that
     * created it. It posts 61 messages, from 60 down to 0, one second apart, so the countdown
     * lasts about a minute.
     */
    private void count() {
        mTvVerify.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 60; i >= 0; i--) {
                    mHandler.sendMessage(mHandler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Turns countdown values into button state. 60 only disables the button, 1 to 59 show "(Ns)"
     * and keep it disabled (for example, what=42 shows "(42s)"), and 0 restores the resend text
     * and enables it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    mTvVerify.setText("重新发送");
                    mTvVerify.setEnabled(true);
                    break;
                case 60:
                    mTvVerify.setEnabled(false);
                    break;
                default:
                    if (mTvVerify.getVisibility() != View.VISIBLE)
                        mTvVerify.setVisibility(View.VISIBLE);
                    mTvVerify.setText("(" + msg.what + "s)");
                    mTvVerify.setEnabled(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onNumberInputFinish(String text, String tag) {
        if ("code".equals(tag)) {
            String phone = phoneFragment.getText();
            if (!TextUtils.isEmpty(phone) && phone.length() == getResources().getInteger(R.integer.phone_length) && !TextUtils.isEmpty(text) && text.length() == getResources().getInteger(R.integer.pass_length)) {
                Login(phone, text);
            }
        } else if ("phone".equals(tag)) {
            // Nothing happens until the number has exactly phone_length digits. An invalid number
            // shows an error and keeps the button disabled.
            if (text.length() == getResources().getInteger(R.integer.phone_length)) {
                if (!StringUtils.checkMobileNO(text)) {
                    toast(getString(R.string.err_phone));
                    mTvVerify.setEnabled(false);
                } else {
                    String time = String.valueOf(System.currentTimeMillis());
                    char a = time.charAt(time.length() - 1);
                    char b = time.charAt(time.length() - 3);
                    // Copied to a final local so the callback can show the number in the notice
                    // after the phone field is hidden.
                    final String input = text;
                    String sign = MD5.md5Php(text + String.valueOf(a) + String.valueOf(b));
                    apiHelper.sendCode(text, time, sign, getHttpUIDelegate(), getString(R.string.geting_verify),
                            new ApiCallback<BaseDTOModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse resp, BaseDTOModel baseDTOModel) {
                                    super.onApiCallback(resp, baseDTOModel);
                                    mTvVerify.setEnabled(true);
                                    if (resp.isSuccessful()) {
                                        if (baseDTOModel == null)
                                            return;
                                        if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                                            toast(R.string.verify_sucess);
                                            count();
                                            // On success the screen moves to the code step: the
                                            // phone field is hidden, the number is shown as the
                                            // notice, the subtitle changes, and the code field
                                            // appears and takes focus.
                                            mEtPhone.setVisibility(View.GONE);
                                            mInputNotice.setTextColor(getResources().getColor(R.color.text_color2));
                                            mInputNotice.setText(input);
                                            subTitle.setText(R.string.tag_phone_verify);
                                            mEtCode.setVisibility(View.VISIBLE);
                                            passFragment.getFocus();
                                        } else {
                                            toast(baseDTOModel.codeMsg);
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    private String logPath = "    LoginActivity   ";

    private Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending one-second focus task so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
