/*
 * Lets a signed-in user move their account to a new phone number in two steps: request an SMS
 * code, then submit the form. The code request signs the phone with the current timestamp and, on
 * success, starts a 60-second background countdown. That countdown talks to the verify button only
 * through mHandler, which carries the remaining seconds in each message. The submit step validates
 * all fields, calls changePhone and on success stores the new number and returns RESULT_OK to the
 * caller.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.MD5;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_phone)
public class ChangePhoneActivity extends BaseBackActivity {

    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    @ViewById(R.id.btn_sure)
    Button mBtnSure;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    @ViewById(R.id.et_name)
    EditText mEtName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    private ACache mACache;
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click({R.id.tv_verify, R.id.btn_sure})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_verify:
                String phone = mEtPhone.getText().toString();
                // Only an 11-character entry passes; the content is not checked for digits here.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }

                // request signature: md5 of the phone number plus the last and third-last digits of the timestamp
                String time = String.valueOf(System.currentTimeMillis());
                String sign = time.charAt(time.length() - 1) + "";
                String sign2 = time.charAt(time.length() - 3) + "";
                String mdPhone = phone + sign + sign2;
                String md5 = MD5.md5Php(mdPhone);
                // An OK code shows the server's own message and starts the countdown; any other
                // code shows a generic failure toast. A failed HTTP response is left to the
                // superclass callback.
                apiHelper.sendCode(phone, time, md5, getHttpUIDelegate(), "正在获取", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                        super.onApiCallback(response, model);
                        if (response.isSuccessful()) {
                            if (model.code.equals(Config.API_CODE_OK)) {
                                toast(model.codeMsg);
                                count();
                            } else {
                                toast("获取验证码失败");
                            }
                        }
                    }
                });
                break;
            case R.id.btn_sure:
                final String phoneNo = mEtPhone.getText().toString();
                String name = mEtName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                String code = mEtCode.getText().toString();
                // Checks run in a fixed order (name, ID card, phone, code, then the two length
                // checks), and the first failure shows its toast and returns, so only one problem
                // is reported per tap.
                if (TextUtils.isEmpty(name)) {
                    toast("用户名不能为空");
                    return;
                }
                if (TextUtils.isEmpty(idCard)) {
                    toast("身份证号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(phoneNo)) {
                    toast("请输入手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                    return;
                }
                if (phoneNo.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }

                // The code must be exactly 6 characters, e.g. "12345" is rejected before any
                // request is made.
                if (code.length() != 6) {
                    toast("请输入正确的验证码");
                    return;
                }

                final String userId = userPreferences.userId().get();
                apiHelper.changePhone(userId, phoneNo, idCard, code, getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                        super.onApiCallback(response, model);
                        if (response.isSuccessful()) {
                            if (model.code.equals(Config.API_CODE_OK)) {
                                // The new number is written to preferences before finishing, so
                                // screens that read mobileNo() afterwards see it; a non-OK code
                                // leaves the screen open with no message.
                                userPreferences.mobileNo().put(phoneNo);
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there even though count() posts from a
     * worker thread. msg.what is the seconds left: 60 only disables the button, 0 restores the
     * resend label, white text and enabled state, and every value in between shows e.g. "59s后重发"
     * in grey.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 60:
                    mTvVerify.setEnabled(false);
                    break;
                case 0:
                    mTvVerify.setText("重新发送");
                    mTvVerify.setBackgroundResource(R.drawable.shape_4);
                    mTvVerify.setTextColor(Color.parseColor("#FFFFFF"));
                    mTvVerify.setEnabled(true);
                    break;
                default:
                    mTvVerify.setText(msg.what + "s后重发");
                    mTvVerify.setBackgroundResource(R.drawable.shape_7);
                    mTvVerify.setTextColor(Color.parseColor("#b0b0b0"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void count() {
        // Disabling here, before the thread's first message arrives, stops a second tap from
        // firing another code request.
        mTvVerify.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends 61 messages (60 down to 0) one second apart, so the button re-enables
                // about 60 seconds after the code was sent.
                for (int i = 60; i >= 0; i--) {
                    Message getmsg = mHandler.obtainMessage(i);
                    mHandler.sendMessage(getmsg);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
