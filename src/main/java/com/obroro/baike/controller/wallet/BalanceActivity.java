/*
 * Wallet balance screen that loads the user's account status and shows the balance and the
 * recharge, gift and spending totals. It decides whether the recharge button may proceed. The pay
 * button starts disabled and is enabled after a successful status response. Its click then uses
 * canPay and the stored refusal message set by that response. A finished recharge returns through
 * onActivityResult and triggers a reload. Leaving the screen hands the balance and status back to
 * the caller. A logout event clears the credentials, which turns later clicks into a login prompt.
 */
package com.obroro.baike.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.UserStatusModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_balance)
public class BalanceActivity extends BaseBackActivity{

    private String TAG = "mTag BalanceActivity ";

    private TextView balanceValue = null;
    private TextView payValue = null;
    private TextView giftValue = null;
    private TextView expenseValue = null;
    private Button btPay = null;

    // 默认不允许支付
    private boolean canPay = false;

    private String status = null;
    private String refundType = null;
    private String cant_pay = "您不能充值";
    private String balance = null;
    private String allCharge = null;
    private String allGive = null;
    private String allUse = null;

    /**
     * Used only to post the login launch. onDestroy clears it so that a queued launch does not
     * fire after the screen is gone.
     */
    private Handler handler = new Handler();

    /**
     * Request code for the recharge screen, checked in onActivityResult.
     */
    private int INTENT_PAY = 0;

    @AfterViews
    void initUI() {
        int color = getResources().getColor(R.color.center_status_bar);
        StatusBarUtil.setColor(this, color, 0);
        balanceValue = (TextView) findViewById(R.id.tv_balance_value);
        payValue = (TextView) findViewById(R.id.tv_pay_value);
        giftValue = (TextView) findViewById(R.id.tv_gift_value);
        expenseValue = (TextView) findViewById(R.id.tv_expense_value);
        btPay = (Button) findViewById(R.id.balance_pay);
        btPay.setOnClickListener(this);
        // Kept disabled until getUserStatus gets a successful reply, so canPay and cant_pay are
        // not read before the server sets them.
        btPay.setEnabled(false);
        findViewById(R.id.tv_detail).setOnClickListener(this);
        setPayTrayClick();

        // A logged-in user goes through showLogin, which also loads the status. Otherwise the
        // logged-out view is shown and no request is made.
        if (checkLogin()) {
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    private void setPayTrayClick() {
        final TextView tvPayTray = (TextView) findViewById(R.id.balance_pay_tray);
        String agreementLink = getString(R.string.balance_pay_try_under_line);
        String consentText = getString(R.string.balance_pay_try);
        // end is computed before the contains check. If the link phrase is missing, the method
        // returns first and the text stays plain. For example, a link phrase at index 10 with 6
        // characters gets a span from 10 to 16.
        int index = consentText.indexOf(agreementLink);
        int end = agreementLink.length() + index;
        if (!consentText.contains(agreementLink)) {
            return;
        }

        SpannableString spannableString = new SpannableString(consentText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToPayTray(tvPayTray);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getResources().getColor(R.color.pay_tray_color));
            }
        };
        spannableString.setSpan(clickableSpan, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPayTray.setText(spannableString);
        // Without a LinkMovementMethod the ClickableSpan would not receive taps.
        tvPayTray.setMovementMethod(new LinkMovementMethod());
    }

    private void goToPayTray(TextView tray) {
        // The first tap builds the agreement intent and stores it in the view's tag. Later taps
        // reuse that stored intent.
        Object tag = tray.getTag();
        Intent intent = null;
        if (tag == null || !(tag instanceof Intent)) {
            intent = new Intent(this, UserGuideActivity_.class);
            intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=recharge_agreement");
            intent.putExtra("title", getString(R.string.pay_treay));
            tray.setTag(intent);
        } else {
            intent = (Intent) tag;
        }
        startActivity(intent);
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        getUserStatus();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.balance_pay:
                // Both actions check login at click time, because a logout event can clear the
                // credentials while this screen is open.
                if (!checkLogin()) {
                    //未登录
                    goToLogin();
                    return;
                }
                clickButton();
                break;
            case R.id.tv_detail:
                if (!checkLogin()) {
                    //未登录
                    goToLogin();
                    return;
                }
                goToDetail();
                break;
        }

    }

    @Override
    protected void back() {
        setResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult();
        super.onBackPressed();
    }

    /**
     * Called from both back paths so the caller always gets the latest balance and status.
     * refund_type is added only for status "1", the only case where it is read from the server.
     */
    void setResult() {
        Intent intent = new Intent().putExtra("balance", balance)
                .putExtra("status", status);
        if ("1".equals(status)) {
            intent.putExtra("refund_type", refundType);
        }
        setResult(RESULT_OK, intent);
    }

    private void goToDetail() {
        Intent intent = new Intent(this, WalletDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the status only after the recharge screen returns RESULT_OK for INTENT_PAY; a
        // cancelled recharge leaves the shown values as they are.
        if (requestCode == INTENT_PAY && resultCode == RESULT_OK) {
            //刷新数据
            getUserStatus();
        }
    }

    void getUserStatus() {
        if (!checkLogin()) {
            //用户未登录
            return;
        }
        apiHelper.getUserStatus(userId, this.getHttpUIDelegate(), getString(R.string.query_balance), new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel resData) {
                super.onApiCallback(response, resData);
                if (response.isSuccessful() && resData != null) {
                    if (Config.API_CODE_OK.equals(resData.code)) {
                        if (resData.getData() != null) {
                            String new_pay_status = resData.getData().getR1_Status();
                            // The cache key "0" is rewritten only when the status changes. The
                            // settings screen removes this key at logout.
                            if (!new_pay_status.equals(status)) {
                                status = new_pay_status;
                                mACache.put("0", status);
                            }
                            balance = resData.getData().getR3_Balance();

                            // 充值， 赠送， 消费
                            if (!TextUtils.isEmpty(resData.getData().getR4_AllRecharge()))  {
                                allCharge = resData.getData().getR4_AllRecharge();
                            } else {
                                allCharge = "0.00";
                            }
                            if (!TextUtils.isEmpty(resData.getData().getR5_AllGive())) {
                                allGive = resData.getData().getR5_AllGive();
                            } else {
                                allGive = "0.00";
                            }
                            if (!TextUtils.isEmpty(resData.getData().getR6_AllUse())){
                                allUse = resData.getData().getR6_AllUse();
                            } else {
                                allUse = "0.00";
                            }
                            showText(allCharge, allGive, allUse, balance);

                            // For status "1", canPay stays false whenever a refund type is given.
                            // Refund types "1" to "3" each choose their own message, and any other
                            // value keeps the earlier message. Status "2" asks for verification,
                            // and status "3" allows payment.
                            switch (status) {
                                case "1":
                                    refundType = resData.getData().getR2_RefundType();
                                    if (refundType != null) {
                                        mACache.put("refund_type", refundType);
                                        switch (refundType) {
                                            case "1":
                                                canPay = false;
                                                cant_pay = getString(R.string.no_deposit);
                                                break;
                                            case "2":
                                                canPay = false;
                                                cant_pay = getString(R.string.returning_money);
                                                break;
                                            case "3":
                                                canPay = false;
                                                cant_pay = getString(R.string.returned_money);
                                                break;
                                        }
                                    }
                                    break;
                                case "2":
                                    canPay = false;
                                    cant_pay = getString(R.string.no_veriyfy);
                                    break;
                                case "3":
                                    canPay = true;
                                    break;
                            }
                            // The button is enabled for every status, even when payment is
                            // refused. The refusal is then shown as a toast from clickButton.
                            enableButton();
                        }
                    } else {
                        // A non-OK code shows the server's message and keeps the button disabled.
                        toast(resData.codeMsg);
                    }
                }
            }
        });


    }

    private void showText(String charge, String gift, String expense, String balanceText) {
        if (balanceText != null) {
            balanceValue.setText(balanceText);
        }
        if (charge != null) {
            payValue.setText(charge);
            // Each total gets the currency unit appended after the number.
            payValue.append(getString(R.string.yuan));
        }
        if (gift != null) {
            giftValue.setText(gift);
            giftValue.append(getString(R.string.yuan));
        }
        if (expense != null) {
            expenseValue.setText(expense);
            expenseValue.append(getString(R.string.yuan));
        }
    }

    private void enableButton() {
        btPay.setEnabled(true);
    }

    void clickButton() {
        if (!checkLogin()) {
            // Defensive branch: a failed login check clears the inherited credentials instead of
            // paying.
            token = null;
            userId = null;
        } else {
            if (canPay) {
                // Even when payment is allowed, it is blocked while CamelBikeFragment reports that
                // a ride is in progress.
                if (CamelBikeFragment.isRiding) {
                    toast(R.string.cant_pay_during_riding);
                } else {
                    goToPay();
                }
            } else {
                toast(cant_pay);
            }
        }
    }

    private void goToLogin() {
        toast(R.string.not_login);
        // The login screen is started from a posted runnable instead of inline, so it runs on a
        // later turn of the main looper after the toast call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BalanceActivity.this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }, 0);
    }

    void goToPay() {
        Intent intent = new Intent(this, RechargeActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(RechargeActivity.TITLE_TEXT, getString(R.string.recharge_title));
        intent.putExtra(RechargeShowFragment.keyPayType, RechargeActivity.TYPE_RECHARGE);
        // Started for a result so that a completed recharge refreshes the balance here.
        startActivityForResult(intent, INTENT_PAY);
    }

    /**
     * EventBus subscriber on the main thread. Any string that starts with LOG_OUT, such as
     * LOG_OUT_MANUAL posted by the settings screen, clears the token and user id. A null or other
     * string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void getInfo(String code) {
        if (code == null) return;
        if (code.startsWith("LOG_OUT")) {
            token = null;
            userId = null;
        }
    }
}
