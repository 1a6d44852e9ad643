/*
 * Shows the user's bike deposit amount and drives a single button that pays the deposit, requests
 * a refund, or cancels a pending refund. Three flags, canPay, canRefund and canCancel, hold the
 * current state. getUserStatus sets them from the server's status codes; the refund, cancel and
 * activity-result paths change them. enableButton turns the flags into the button's label and
 * enabled state. Network calls run only when token and userId are non-null. Once the user has
 * started an action, isSetResult makes back navigation return the deposit string to the caller
 * under "foregift".
 */
package com.obroro.baike.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.membership.MemberShipIdentify_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.model.RidingModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 单车押金详情支付退款
 */
@EActivity(R.layout.activity_deposit_detail)
public class DepositDetailActivity extends BaseBackActivity {

    /**
     * Reads the launch extras: a paid-deposit result code, the member level that enableButton
     * checks, and a preset amount to display. If the user is logged in and the result was
     * RESULT_OK, getUserStatus is requested twice: once here and once through showLogin.
     */
    @AfterViews
    void initUI() {
        StatusUtil.setStatus(DepositDetailActivity.this, getResources().getColor(R.color.app_style), false);
        depositValue = (TextView) findViewById(R.id.tv_balance_value);
        initButton();
        Intent intent = getIntent();
        // The -2 default keeps a missing or non-integer extra from matching; only RESULT_OK
        // triggers an early status refresh.
        if (intent.hasExtra(MyWalletActivity.RESULT_PAY_DEPOSIT) &&
                intent.getIntExtra(MyWalletActivity.RESULT_PAY_DEPOSIT, -2) == RESULT_OK) {
            getUserStatus();
        }
        if (intent.hasExtra(MyWalletActivity.keyMemberLevel)) {
            memberLevel = (MemberLevel) intent.getSerializableExtra(MyWalletActivity.keyMemberLevel);
        }
        if (intent.hasExtra(MyWalletActivity.keyDepositAmount)) {
            depositValue.setText(intent.getStringExtra(MyWalletActivity.keyDepositAmount));
        }
        // When logged in, showLogin(null) resets the amount and queries the server; otherwise the
        // logged-out view is shown.
        if (checkLogin()) {
            showLogin(null);
        } else
            showLogOut();
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        deposit = "0.0";
        getUserStatus();
    }

    /**
     * The button starts disabled; only enableButton enables it, after the flags are known.
     */
    void initButton() {
        button = (Button) findViewById(R.id.deposit_detail_pay);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();

            }
        });
        button.setEnabled(false);
    }

    @Click(R.id.tv_detail)
    void Click(View view) {
        if (view.getId() == R.id.tv_detail) {
            if (!checkLogin())
                goToLogin();
            onDetailClick();
        }
    }

    @Override
    protected void back() {
        if (isSetResult) setResult();
        super.back();
    }

    /**
     * Returns the real deposit only while a refund is possible or cancellable. For example, after
     * a successful refund canCancel is true, so the caller receives the deposit string; with all
     * flags false it receives "0.00".
     */
    void setResult() {
        if (canCancel || canRefund) {
            setResult(RESULT_OK, new Intent().putExtra("foregift", deposit));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("foregift", "0.00"));
        }
    }

    @Override
    public void onBackPressed() {
        if (isSetResult) setResult();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the state unchanged.
        if (requestCode == INTENT_GO_TO_REFUND_FINISH && resultCode == RESULT_OK) {
            canRefund = true;
            canCancel = false;
            canPay = false;
            enableButton();
        } else if (requestCode == INTENT_GO_TO_DEPOSIT && resultCode == RESULT_OK) {
            getUserStatus();
        }

    }

    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private int INTENT_GO_TO_REFUND_FINISH = 0;
    private int INTENT_GO_TO_DEPOSIT = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDialog();
    }

    /**
     * Called from onDestroy so an open confirmation dialog is not left attached to a destroyed
     * window.
     */
    private void clearDialog() {
        if (refundDialog != null) {
            refundDialog.dismiss();
            refundDialog = null;
        }
    }

    private void onDetailClick() {//查看退款情况
        startActivity(new Intent(this, RefundDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Branch priority is cancel, then pay, then refund. The login check does not return early, but
     * every branch that calls the server does nothing without credentials.
     */
    private void onButtonClick() {
        if (!checkLogin()) goToLogin();
        if (canCancel)
            cancelRefund();
        else if (canPay)
            payDeposit();
        else {
            // The locally tracked riding flag is checked before asking the server.
            if (CamelBikeFragment.isRiding) {
                toast(R.string.cant_refound_during_riding);
            } else if (canRefund) {
                // The server's R5_Status decides: 0 means the ride has ended and shows the
                // confirmation dialog, 1 means still riding and shows a toast, and any other value
                // does nothing.
                checkRidingStatus(new ApiCallback<RidingModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse rsp, RidingModel result) {
                        super.onApiCallback(rsp, result);
                        if (rsp.isSuccessful() && result != null) {
                            if (result.getData().getR5_Status() == 0) { //骑行结束
                                // Rechecked because the flags may have changed while the riding
                                // request was pending.
                                if (canRefund) {
                                    // Any earlier dialog is dismissed first, so at most one refund
                                    // dialog exists at a time.
                                    if (refundDialog != null) {
                                        refundDialog.dismiss();
                                        refundDialog = null;
                                    }
                                    refundDialog = new MyCustomDialog(DepositDetailActivity.this,
                                            new String[]{"取消", "退押金"}, "温馨提示", "押金退还时间为1-7个工作日，在此期间您的账号将无法用车。是否仍然退押金？", new MyCustomDialog.OnCustomDialogListener() {
                                        @Override
                                        public void back(View view) {
                                            int id = view.getId();
                                            // Only the confirm button starts the refund; any other
                                            // button just closes the dialog.
                                            if (id == R.id.btn_confirmd) {
                                                refund();
                                            }
                                        }
                                    });
                                    refundDialog.show();
                                }
                            } else if (result.getData().getR5_Status() == 1) { //骑行中
                                toast(R.string.cant_refound_during_riding);
                            }
                        }
                    }
                });
            }
        }
    }

    private void refund() {
        // isSetResult is set before the request, so back navigation returns a result even if the
        // refund then fails. A failed HTTP response or a null body is ignored with no message.
        if (token != null && userId != null) {
            isSetResult = true;
            apiHelper.refund(userId, getHttpUIDelegate(), getString(R.string.refounding), new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse rsp, BaseDTOModel result) {
                    super.onApiCallback(rsp, result);
                    if (rsp.isSuccessful()) {
                        if (result == null) {
                            return;
                        }
                        if (Config.API_CODE_OK.equals(result.code)) {
                            // Writes status "0" under the same cache key that getUserStatus uses
                            // for the member status, and refund type "3".
                            mACache.put("0", String.valueOf(0));
                            mACache.put("refund_type", String.valueOf(3));
                            finishRefund();
                        } else {
                            toast(result.codeMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Switches the button to cancel mode, then opens the refund confirmation screen. An OK result
     * from that screen flips the state back to refundable in onActivityResult.
     */
    private void finishRefund() {//成功退押金
        canRefund = false;
        canPay = false;
        canCancel = true;
        enableButton();
        startActivityForResult(new Intent(this, RefundActivity_.class), INTENT_GO_TO_REFUND_FINISH);
    }

    /**
     * Without credentials the callback is never invoked, so the click produces no feedback.
     */
    private void checkRidingStatus(ApiCallback<RidingModel> callback) {//查询骑行状态
        if (token != null && userId != null)
            apiHelper.getRiding(userId, getHttpUIDelegate(), getString(R.string.checking_riding), callback);
    }

    /**
     * The membership screen handles payment; its OK result triggers a fresh status query.
     */
    private void payDeposit() {//支付押金
        isSetResult = true;
        startActivityForResult(new Intent(this, MemberShipIdentify_.class), INTENT_GO_TO_DEPOSIT);
    }

    /**
     * On success the state becomes refundable again. The button shows the refund label enabled
     * only if memberLevel matches the deposit level; otherwise it falls through to the disabled
     * state.
     */
    private void cancelRefund() {//取消退押金
        isSetResult = true;
        if (token != null && userId != null)
            apiHelper.cancelRefund(userId, getHttpUIDelegate(), getString(R.string.requesting_cancel), new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse rsp, BaseDTOModel result) {
                    super.onApiCallback(rsp, result);
                    if (rsp.isSuccessful()) {
                        if (result == null) {
                            return;
                        }
                        if (Config.API_CODE_OK.equals(result.code)) {
                            toast(R.string.canceled_refund);
                            haveCanceled();
                            enableButton();
                        } else {
                            toast(result.codeMsg);
                        }
                    }
                }
            });
    }

    private void haveCanceled() {//已取消退押金，可再次退款
        canRefund = true;
        canCancel = false;
        canPay = false;
    }

    /**
     * Maps the member status R1 and refund type R2 to the flags. Examples: R1 "3" allows a refund
     * and loads the deposit. R1 "1" with R2 "2" allows a cancel and loads the deposit. R1 "1" with
     * R2 "1" or "3" allows paying, but the deposit is not reloaded, so it stays "0.0" after
     * showLogin. R1 "2" clears all flags.
     */
    void getUserStatus() {
        if (token != null && userId != null)
            apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.query_balance), new ApiCallback<UserStatusModel>() {
                @Override
                protected void onApiCallback(HttpResponse rsp, UserStatusModel result) {
                    super.onApiCallback(rsp, result);
                    if (rsp.isSuccessful() && result != null) {  //获取状态成功
                        if (Config.API_CODE_OK.equals(result.code)) {
                            if (result.getData() != null) {
                                String r1_Status = result.getData().getR1_Status();
                                // The cache is written only when the status differs from the last
                                // one seen on this screen.
                                if (!r1_Status.equals(status)) {
                                    mACache.put("0", r1_Status);
                                    status = r1_Status;
                                }
                                switch (r1_Status) { //会员状态
                                    case "1":
                                        refundType = result.getData().getR2_RefundType();
                                        // With status "1" and no refund type, the flags keep their
                                        // previous values.
                                        if (refundType != null) { //退款状态
                                            {
                                                mACache.put("refund_type", refundType);
                                                switch (refundType) {
                                                    case "1":
                                                        canRefund = false;
                                                        canPay = true;
                                                        canCancel = false;
                                                        cant = getString(R.string.no_verify);
                                                        break;
                                                    case "2":
                                                        deposit = result.getData().getR7_Foregift();
                                                        canRefund = false;
                                                        canPay = false;
                                                        canCancel = true;
                                                        cant = null;
                                                        break;
                                                    case "3":
                                                        canPay = true;
                                                        canCancel = false;
                                                        canRefund = false;
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case "2":
                                        canPay = false;
                                        canRefund = false;
                                        canCancel = false;
                                        cant = getString(R.string.no_veriyfy);
                                        deposit = result.getData().getR7_Foregift();
                                        break;
                                    case "3":
                                        canPay = false;
                                        canRefund = true;
                                        canCancel = false;
                                        deposit = result.getData().getR7_Foregift();
                                        break;
                                    // Any other status leaves the flags unchanged and only
                                    // refreshes the amount.
                                    default:
                                        deposit = result.getData().getR7_Foregift();
                                }
                                enableButton();
                                String userLevel = result.getData().getR10_UserLevel();
                                setDeposit(userLevel, result.getData().getR1_Status(), result.getData().getR2_RefundType());
                            }
                        } else {
                            toast(result.codeMsg);
                        }
                    }
                }
            });
    }

    /**
     * Displays whatever deposit the preceding status mapping left in place.
     */
    private void setDeposit(String userLevel, String userStatus, String userRefundType) {
        depositValue.setText(deposit);
    }

    /**
     * Pay and refund become enabled only when memberLevel's R1_Level equals RECHARGE's
     * member-deposit type; cancel is enabled regardless of level. For example, with canRefund true
     * and memberLevel null, the refund branch is skipped. If canCancel is also false, the button
     * is disabled.
     */
    private void enableButton() {
        if (button != null)
            if (canPay) {//可支付
                button.setText(getString(R.string.tv_pay_deposit));
                // This branch only ever enables. With a non-matching level, the button keeps its
                // previous enabled state while its label switches to pay.
                if (!button.isEnabled() && memberLevel != null && RechargeActivity.TYPE_MEMBER_DEPOSIT.equals(memberLevel.getR1_Level()))
                    button.setEnabled(true);
            } else {
                if (canRefund && memberLevel != null && RechargeActivity.TYPE_MEMBER_DEPOSIT.equals(memberLevel.getR1_Level())) {//可退款
                    button.setText(getString(R.string.tv_refound_deposite));
                    if (!button.isEnabled())
                        button.setEnabled(true);
                } else {
                    if (canCancel) {//点击取消退押金
                        button.setText(getString(R.string.tv_cancel_refund));
                        if (!button.isEnabled())
                            button.setEnabled(true);
                    } else {
                        button.setText(getString(R.string.tv_refound_deposite));
                        button.setEnabled(false);
                    }
                }
            }
    }

    /**
     * 接收退出登录消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getInfo(String message) {
        // Only messages starting with "LOG_OUT" act. Credentials and flags are cleared, but
        // enableButton is not called, so the button keeps its current label and state until the
        // next update.
        if (null != message) {
            if (message.startsWith("LOG_OUT")) {
                token = null;
                userId = null;
                canPay = false;
                canRefund = false;
                canCancel = false;
                cant = getString(R.string.not_login);
            }
        }
    }

    private Button button = null;

    /**
     * Set only from the launch extras; enableButton compares its level when deciding whether to
     * enable paying or refunding.
     */
    private MemberLevel memberLevel;
    /**
     * Last member status seen on this screen; it prevents repeated cache writes of the same value.
     */
    private String status = null;
    /**
     * Refund type from the most recent status response, also written to the cache.
     */
    private String refundType = null;

    private TextView depositValue = null;
    private String TAG = "mTag DepositActivity ";

    /**
     * Confirmation dialog for refunds; it is replaced on each confirm flow and dismissed in
     * onDestroy.
     */
    private MyCustomDialog refundDialog = null;

    boolean canRefund = false;
    boolean canPay = false;
    boolean canCancel = false;
    String cant = "不能进行押金操作";

    /**
     * Becomes true once the user starts a pay, refund or cancel; it gates setResult on back
     * navigation.
     */
    boolean isSetResult = false;

    /**
     * Deposit amount as the server returns it, displayed without formatting.
     */
    private String deposit = "0.0";

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's loop.
     */
    private Handler handler = new Handler();

    /**
     * The toast appears immediately. The zero-delay post defers starting the login screen until
     * the current click handling has returned.
     */
    private void goToLogin() {
        toast(R.string.not_login);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(DepositDetailActivity.this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }, 0);
    }
}
