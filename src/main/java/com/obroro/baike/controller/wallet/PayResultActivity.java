/*
 * Shows a payment's outcome: method, amount, type label, time and a success or failure icon. It
 * also decides where to go when the user leaves. initUI takes its data either from a serialized
 * OrderInfoModel.Data extra or from the bundle PayCardActivity sends under keyResult. For a bundle
 * marked paid, it confirms the order with checkOrder, which sets the result flag and icon. back
 * and dispatchKeyEvent route by payType: "1" returns to the wallet and "3" refreshes user status.
 * "12" and "13" refresh member level, then user status when a level comes back. "11" reports
 * result to the caller, and any other type just finishes.
 */
package com.obroro.baike.controller.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.membership.MemberCenterActivity;
import com.obroro.baike.controller.my.IdentityVerifyActivity_;
import com.obroro.baike.controller.my.VerifyFinishActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.model.MemberLevelModel;
import com.obroro.baike.model.OrderInfoModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity {


    @ViewById(R.id.tv_payment)
    TextView mTvPayment;
    @ViewById(R.id.tv_amount)
    TextView mTvAmount;
    @ViewById(R.id.tv_type)
    TextView mTvType;
    @ViewById(R.id.tv_paytime)
    TextView mTvPayTime;
    private String payType;
    private String logPath = " PayResultActivity  ";
    ImageView payIcon;
    /**
     * Whether the payment was confirmed. back reports it for type "11", and only showPaySuccess
     * sets it true.
     */
    boolean result;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        payIcon = (ImageView) findViewById(R.id.iv_pay);


        Intent intent = getIntent();

        String payment;
        String amount;
        long payTimestamp;

        OrderInfoModel.Data data;
        // The orderInfo extra wins when both extras are present. That path shows no result icon
        // and leaves result false.
        if (intent.hasExtra("orderInfo")) {
            data = (OrderInfoModel.Data) getIntent().getSerializableExtra("orderInfo");

            payment = data.getP1_Payment();
            amount = data.getP2_Amount();
            payType = data.getP3_PayType();
            payTimestamp = Long.parseLong(data.getP4_PayTime()) * 1000; //返回值单位是秒，乘1000转为毫秒
        } else if (intent.hasExtra(PayCardActivity.keyResult)) {

            result = false; // default value

            Bundle bundle = intent.getBundleExtra(PayCardActivity.keyResult);

            payment = bundle.getString("w");
            amount = bundle.getString("p");
            payType = bundle.getString("t");
            // The bundles built in PayCardActivity put no "pt", so the default "0" applies and the
            // current time is shown. A stored value would be seconds, so 1,700,000,000 becomes
            // 1,700,000,000,000 ms.
            String payTime = bundle.getString("pt", "0");

            if ("0".equals(payTime)) {
                payTimestamp = System.currentTimeMillis();
            } else {
                payTimestamp = Long.parseLong(payTime) * 1000; //返回值单位是秒，乘1000转为毫秒
            }


            String outTradeNo = bundle.getString("o");
            // A paid flag only means the payment SDK reported success, so checkOrder asks the
            // server before the success icon is shown. Unpaid bundles go straight to the failure
            // icon.
            boolean paid = bundle.getBoolean("r");
            if (paid) {
                checkOrder(userId, outTradeNo);
            } else {
                showPayFailed();
            }

        } else {
            // Without either extra, the labels keep their layout text and payType stays null, so
            // leaving simply finishes the screen.
            return;
        }

        //支付方式
        if (Config.AlIPAY.equals(payment)) {
            mTvPayment.setText("支付宝");
        } else if (Config.WXPAY.equals(payment)) {
            mTvPayment.setText("微信");
        }

        //付款金额
        mTvAmount.setText("¥" + amount);

        //付款类型
        // 充值  1    保证金  3
        if ("1".equals(payType)) {
            mTvType.setText("充值");
        } else if ("3".equals(payType)) {
            mTvType.setText("押金支付");
        } else if ("11".equals(payType)) {
            mTvType.setText("月卡");
        } else if ("7".equals(payType)) {
            mTvType.setText("领养单车");
        } else if ("12".equals(payType)) {
            mTvType.setText(R.string.vip_pay_12);
        } else if ("13".equals(payType)) {
            mTvType.setText(R.string.dividend_pay_13);
        }
        //付款时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mTvPayTime.setText(format.format(new Date(payTimestamp)));
    }

    /**
     * An empty user id or trade number skips the query, leaving the icon as laid out and result
     * false. An OK code with no data counts as failure, and a non-OK code toasts codeMsg and also
     * fails.
     */
    private void checkOrder(final String userId, String outTradeNo) {

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(outTradeNo)) {
            return;
        }

        apiHelper.checkOrder(userId, outTradeNo, getHttpUIDelegate(), getString(R.string.in_query),

                new ApiCallback<OrderInfoModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, OrderInfoModel result) {
                        super.onApiCallback(httpResponse, result);

                        if (httpResponse.isSuccessful()) {

                            if (result == null) {
                                return;
                            }

                            if (Config.API_CODE_OK.equals(result.code)) {
                                if (result.getData() == null) {
                                    showPayFailed();
                                } else {
                                    showPaySuccess();
                                }
                            } else {
                                toast(result.codeMsg);
                                showPayFailed();
                            }
                        }
                    }
                });
    }

    private void showPayFailed() {
        toast("支付失败");
        result = false;
        payIcon.setImageResource(R.drawable.no_success);
    }


    private void showPaySuccess() {
        toast("支付成功");
        result = true;
        payIcon.setImageResource(R.drawable.sunccess_icon);

    }

    /**
     * For "3", "12" and "13" this does not finish here. It waits for the network callbacks, which
     * finish or redirect only for certain status changes.
     */
    @Override
    protected void back() {
        if ("1".equals(payType)) { // 充值
            Intent intent = new Intent(this, MyWalletActivity_.class);
            // 清除钱包页面之上的 Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if ("3".equals(payType) || "12".equals(payType) || "13".equals(payType)) { // 保证金
            if ("3".equals(payType)) {
                getUserStatus(userId);
            } else if ("12".equals(payType) || "13".equals(payType)) {
                getMemberLevel(userId);
            }
        } else if ("11".equals(payType)) {  // 月卡
            Log.e("mTag", logPath + payType);
            if (result) { // 只表示微信或支付宝交易成功
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            finish();
        }
    }


    private void getMemberLevel(final String userId) {
        // Returns without a request when checkLogin is false, so the screen stays open.
        if (!checkLogin()) {
            return;
        }

        apiHelper.getMemberLevel(userId,
                getHttpUIDelegate(),
                "",
                new ApiCallback<MemberLevelModel>() {
                    @Override
                    public void onApiCallback(HttpResponse httpResponse, MemberLevelModel result, boolean canceled) {
                        super.onApiCallback(httpResponse, result, canceled);

                        // A canceled request is ignored.
                        if (canceled) {
                            return;
                        }

                        if (httpResponse.isSuccessful()) {
                            if (result == null) {
                                return;
                            }

                            if (Config.API_CODE_OK.equals(result.code)) {
                                MemberLevel level = result.getData();
                                // The data is cached under MEMBER_LEVEL before the null check. A
                                // non-null level is then returned to the caller, and user status
                                // is refreshed.
                                mACache.put("MEMBER_LEVEL", result.getData());

                                if (level == null) {
                                    return;
                                }

                                setResult(RESULT_OK, new Intent().putExtra(MemberCenterActivity.keyMemberIdentity, level));

                                getUserStatus(userId);
                            }
                        }
                    }
                }
        );
    }

    //region 获取用户状态
    //获取用户状态
    private void getUserStatus(String userId) {


        apiHelper.getUserStatus(userId, getHttpUIDelegate(),
                getString(R.string.in_query),

                new ApiCallback<UserStatusModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, UserStatusModel result) {
                        super.onApiCallback(httpResponse, result);

                        if (httpResponse.isSuccessful()) {

                            if (result == null) {
                                return;
                            }
                            if (result.code.equals(Config.API_CODE_OK)) {
                                //后台反的状态status   0  未保证金    1 申请审核中     3保证金审核成功    2保证金审核失败
                                String saveStatus = mACache.getAsString("0");
                                mACache.put("0", result.getData().getR1_Status());
                                mACache.put("refund_type", result.getData().getR2_RefundType());

                                //支付成功可以修改为 3 （已认证）  2->3   1->3
                                if ("2".equals(saveStatus) && result.getData().getR1_Status().equals("3")) { //审核失败

                                    startActivity(new Intent(PayResultActivity.this, VerifyFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));//认证结果
                                    finish();

                                } else if ("1".equals(saveStatus) && "3".equals(result.getData().getR1_Status())) { // 认证成功

                                    //事件上抛 更新钱包界面
                                    setResult(RESULT_OK);
                                    EventUtil.post(Config.STATUS_CHANGE);

                                    finish();
                                } else if (result.getData().getR1_Status().equals("2")) {//审核失败

                                    if ("1".equals(saveStatus)) {
                                        EventUtil.post(Config.STATUS_CHANGE);
                                    }

                                    startActivity(new Intent(PayResultActivity.this, IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));//认证失败
                                    finish();
                                } else if ("3".equals(saveStatus) && "3".equals(result.getData().getR1_Status())) { // 已认证用户续费或升级
                                    finish();
                                }
                            }
                        }
                    }
                }
        );
    }


    //endregion

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is handled on key down and always consumed. With a null payType the screen just
        // closes. Types "11" and the others leave as the back button does.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (payType != null) {

                // Type "1" opens the wallet and finishes. The check below excludes "1", so back()
                // is not reached for it and the wallet is not started twice.
                if (payType.equals("1")) { // 充值
                    Intent intent = new Intent(this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                if ("3".equals(payType) || "12".equals(payType) || "13".equals(payType)) { // 保证金
                    if ("3".equals(payType)) {
                        getUserStatus(userId);
                    } else if ("12".equals(payType) || "13".equals(payType)) {
                        getMemberLevel(userId);
                    }
                } else if (!payType.equals("1")) {
                    back();
                }

            } else {
                finish();
            }

            return true;

        }

        // Other keys and actions use the default dispatch.
        return super.dispatchKeyEvent(event);
    }
}
