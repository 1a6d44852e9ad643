/*
 * Lets the user pick an amount and either Alipay or WeChat, creates an order on the server,
 * launches the chosen payment and then shows the result screen. initUi registers a receiver for
 * the PayService actions, binds PayService and adds one of two fragments under the tag "tag". The
 * pay button reads the amount from that fragment and calls Pay, which creates the order through
 * apiHelper and stores orderNo. WeChat is started through PayService and its verified result
 * returns as a broadcast, while Alipay runs on a thread here, posts to alipayHandler and is
 * verified by getOrderInfo. Both success paths open PayResultActivity_, and onActivityResult
 * passes its result back to the caller and closes this screen.
 */
package com.obroro.baike.controller.wallet;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.Fragment.RechargeFragment;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AlipayResultModel;
import com.obroro.baike.model.CreateOrderModel;
import com.obroro.baike.model.OrderInfoModel;
import com.obroro.baike.model.RechargeModel;
import com.obroro.baike.util.StatusUtil;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 充值
 */
@EActivity(R.layout.activity_recharge)
@SuppressLint("Registered")
public class RechargeActivity extends BaseActivity {
    /**
     * payType values taken from the launching intent. Pay maps "2" to money type 13, "1" to 12 and
     * "0" to 3; any other value, including "-1", maps to 1.
     */
    public static String TYPE_RECHARGE = "-1";
    public static String TYPE_MEMBER_DEPOSIT = "0";
    public static String TYPE_VIP_DEPOSIT = "1";
    public static String TYPE_DIVIDEND_DEPOSIT = "2";
    /**
     * Intent extra keys; initUi reads TITLE_TEXT to set the screen title.
     */
    public static String AMOUNT = "amount";
    public static String TITLE_TEXT = "title";
    /**
     * Set in initUi only when the intent carries RechargeShowFragment.keyPayType. While it stays
     * null or empty, Pay returns without creating an order.
     */
    private String payType;
    /**
     * Order number from the last createOrder response; getOrderInfo uses it to verify an Alipay
     * payment.
     */
    private String orderNo;

    /**
     * Check marks for the two payment methods; onClick keeps one of them selected, in step with
     * isAlipay.
     */
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;

    private Button btPay = null;
    /**
     * 当前选择的付款方式 true :alipay false :weixin
     */
    public boolean isAlipay = true;
    private String logPath = "    RechargeActivity    ";
    private HttpUIDelegate delegate = null;

    /**
     * what codes for handler. requestPayResult is the request code for PayResultActivity_, matched
     * in onActivityResult.
     */
    private final int ENABLE_PAY_BUTTON = 1;
    private final int DISABLE_PAY_BUTTON = 2;
    private int requestPayResult = 3; // 启动第三方支付返回

    /**
     * Toggles the pay button on the main thread. Pay disables it before the order request and the
     * request callback enables it again. Both cases do nothing until initUi has found btPay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ENABLE_PAY_BUTTON:
                    if (btPay != null) {
                        btPay.setEnabled(true);
                    }
                    break;
                case DISABLE_PAY_BUTTON:
                    if (btPay != null && btPay.isEnabled()) {
                        btPay.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the Alipay result map from the thread started in alipay. A 9000 status goes on to
     * the server check in getOrderInfo, and any other status shows a toast.
     */
    private Handler alipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    @SuppressWarnings("unchecked")
                    AlipayResultModel alipayResultModel = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = alipayResultModel.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (resultStatus.equals("9000")) {
                        // 支付成功
                        getOrderInfo();
                    } else {
                        // 支付失败
                        toast("支付失败");
                    }
                    break;
            }
        }
    };
    private PayService payService;
    /**
     * Keeps the PayService instance only when the binder is the local PayServiceBinder, and drops
     * it when the service disconnects.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null) {
                if (service instanceof PayService.PayServiceBinder)
                    payService = ((PayService.PayServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            payService = null;
        }
    };
    /**
     * Registered in initUi and unregistered in onDestroy. A WeChat success opens the result
     * screen, passing order data only when the broadcast carried it. A failure shows a toast, and
     * any other result value is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // Only the WeChat result is acted on; Alipay on this screen reports back through
            // alipayHandler instead.
            if (PayService.ACTION_WECHAT_PAY.equals(intent.getAction())) {
                String result = intent.getStringExtra(PayService.keyResult);
                if (PayService.RESULT_SUCCESS.equals(result)) {
                    Intent intentResult = new Intent(RechargeActivity.this, PayResultActivity_.class);
                    OrderInfoModel.Data data = (OrderInfoModel.Data) intent.getSerializableExtra(PayService.keyOrderData);
                    if (data != null) {
                        intentResult.putExtra("orderInfo", data);
                    }
                    startActivityForResult(intentResult, requestPayResult);
                } else if (PayService.RESULT_FAILED.equals(result)) {
                    toast(R.string.recharge_failed);
                }
            }
        }
    };

    /**
     * Asks the server for orderNo's status after Alipay reports 9000; userId and apiHelper are
     * inherited from BaseActivity. Failed requests and null bodies end without feedback.
     * API_CODE_OK opens PayResultActivity_ with the order data, and any other code shows the
     * server's message.
     */
    private void getOrderInfo() {
        if (userId == null || orderNo == null || getHttpUIDelegate() == null)
            return;

        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, OrderInfoModel orderInfoModel) {
                super.onApiCallback(httpResponse, orderInfoModel);
                if (!httpResponse.isSuccessful())
                    return;
                if (orderInfoModel == null)
                    return;
                if (orderInfoModel.code.equals(Config.API_CODE_OK)) {
                    Intent intentResult = new Intent(RechargeActivity.this, PayResultActivity_.class);
                    intentResult.putExtra("orderInfo", orderInfoModel.getData());
                    startActivityForResult(intentResult, requestPayResult);
                } else {
                    toast(orderInfoModel.codeMsg);
                }
            }
        });
    }


    /**
     * Amount read from the current fragment on each pay click. It is turned into text by string
     * concatenation, so 50f is sent as "50.0".
     */
    private float payAmount = 0;


    /**
     * Pairs with onDestroy, which unbinds and unregisters what this sets up. Alipay is preselected
     * to match the initial value of isAlipay. RechargeFragment is used only when keyPayType is
     * present and equals TYPE_RECHARGE; every other case, including a missing extra, gets
     * RechargeShowFragment.
     */
    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        btPay = (Button) findViewById(R.id.btn_pay);
        mIvAlipay.setSelected(true);
        mIvWeixin.setSelected(false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PayService.ACTION_ALI_PAY);
        intentFilter.addAction(PayService.ACTION_WECHAT_PAY);
        registerReceiver(receiver, intentFilter);
        bindService(new Intent(this, PayService.class), connection, BIND_AUTO_CREATE);

        Intent intent = getIntent();
        if (intent.hasExtra(TITLE_TEXT)) {
            setTitle(getIntent().getStringExtra(RechargeActivity.TITLE_TEXT));
        }
        if (intent.hasExtra(RechargeShowFragment.keyPayType))
            if (TYPE_RECHARGE.equals(payType = intent.getStringExtra(RechargeShowFragment.keyPayType))) {
                addRechargeFragment(new RechargeFragment());
                return;
            }
        addRechargeFragment(new RechargeShowFragment());
    }


    /**
     * Adds the fragment under the tag "tag", which the pay click looks up; commitAllowingStateLoss
     * lets the commit go ahead even after state has been saved.
     */
    private void addRechargeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.recharge_fragment, fragment, "tag");
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Undoes the registration made in initUi, and hides the amount-loading dialog only if delegate
     * has been set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null)
            delegate.hideDialog(null, getString(R.string.geting_amount));
        unbindService(connection);
        unregisterReceiver(receiver);
    }

    /**
     * Forwards the result screen's result and data to whoever started this activity, then closes
     * it; other request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPayResult) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Set while an order is being created, so repeated pay clicks are ignored until the
     * create-order callback clears it.
     */
    private boolean isPaying = false;

    /**
     * Maps isAlipay to the server's payment code. Pay's callback compares this code with "3" and
     * "1" to choose which SDK to launch.
     */
    private String getPayment() {
        return isAlipay ? Config.AlIPAY : Config.WXPAY;
    }


    /**
     * Switches the selected method only on a real change, keeping both check marks and isAlipay in
     * step.
     */
    @Click({R.id.layout_alipay, R.id.layout_weixin})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_alipay:
                if (!isAlipay) {
                    mIvAlipay.setSelected(true);
                    mIvWeixin.setSelected(false);
                    isAlipay = true;
                }
                break;
            case R.id.layout_weixin:
                if (isAlipay) {
                    mIvAlipay.setSelected(false);
                    mIvWeixin.setSelected(true);
                    isAlipay = false;
                }
                break;
        }
    }

    @Click({R.id.btn_pay, R.id.iv_back})
    void Click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                return;
            case R.id.btn_pay:
                // The fragment added in initUi under "tag"; each fragment type exposes its amount
                // in a different field.
                Fragment fragment = getFragmentManager().findFragmentByTag("tag");
                if (fragment == null)
                    return;
                if (fragment instanceof RechargeFragment) {
                    payAmount = ((RechargeFragment) fragment).payAmount;
                    Log.i("mTag", "Click: recharge pay amount : " + payAmount);
                } else if (fragment instanceof RechargeShowFragment)
                    payAmount = ((RechargeShowFragment) fragment).amount;

                // A zero or negative amount, including the default 0, stops here with a prompt.
                if (payAmount <= 0) {
                    toast("请选择或输入支付金额");
                    return;
                }
                Pay("" + payAmount, getPayment(), payType);
            default:
                break;
        }
    }


    /**
     * 创建订单并启动支付
     *
     * @param amount 支付金额
     * @param payWay 支付方式 "1" :alipay "3" :weixin
     */
    private void Pay(final String amount, final String payWay, String payType) {
        // Each guard returns without feedback: a missing user, amount or payment way, a zero
        // amount, no UI delegate, no payType, or an order already being created.
        if (userId == null || amount == null || Float.parseFloat(amount) <= 0 || payWay == null)
            return;
        if (getHttpUIDelegate() == null)
            return;
        if (TextUtils.isEmpty(payType))
            return;
        if (isPaying)
            return;
        // The button is disabled and isPaying is set before the request, so a second click cannot
        // create a second order.
        handler.sendEmptyMessage(DISABLE_PAY_BUTTON);
        isPaying = true;
        // Example: payType "1" gives moneyType 12, which is sent with the order and also passed to
        // PayService as the ordertype for WeChat.
        int moneyType = 1;
        if (TYPE_DIVIDEND_DEPOSIT.equals(payType)) {
            moneyType = 13;
        } else if (TYPE_VIP_DEPOSIT.equals(payType)) {
            moneyType = 12;
        } else if (TYPE_MEMBER_DEPOSIT.equals(payType)) {
            moneyType = 3;
        }

        final int finalMoneyType = moneyType;
        apiHelper.createOrder(userId, amount, finalMoneyType, payWay, "",
                getHttpUIDelegate(), "", new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, CreateOrderModel
                            createOrderModel) {
                        super.onApiCallback(httpResponse, createOrderModel);
                        if (httpResponse.isSuccessful()) {
                            if (createOrderModel == null)
                                return;
                            if (createOrderModel.code.equals(Config.API_CODE_OK)) {
                                // getPayment is read again when the response arrives, so the
                                // method selected at that moment decides which payment starts.
                                orderNo = createOrderModel.getData().getR2_OrderNo();
                                // WeChat goes through PayService, and its verified result comes
                                // back through receiver.
                                if (getPayment().equals("3"))
                                    PayService.startActionWeChatPay(
                                            RechargeActivity.this,
                                            createOrderModel.getData()
                                                    .getR1_OrderInfo(), orderNo, String.valueOf(finalMoneyType));
                                if (getPayment().equals("1"))
                                    alipay(createOrderModel.getData().getR1_OrderInfo());

                            }
                        }
                        // Reached both for failed HTTP calls and for handled responses, releasing
                        // the pay button for another attempt.
                        isPaying = false;
                        handler.sendEmptyMessage(ENABLE_PAY_BUTTON);
                    }
                });
    }

    /**
     * Runs payV2 on a new thread because the call blocks; RechargeActivity.this serves as the
     * Activity the SDK is given.
     */
    private void alipay(final String orderInfo) {
        Runnable alipayRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks, so it runs on its own thread, and the result is posted to
                // alipayHandler to be handled on the main thread.
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                // what 1 is the only case alipayHandler handles.
                msg.what = 1;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        Thread alipayThread = new Thread(alipayRunnable);
        alipayThread.start();
    }


    /**
     * Binds recharge options to list rows. Both display strings are read once from resources, and
     * their "*" is replaced for each item.
     */
    public static class AmountAdapter extends BaseQuickAdapter<RechargeModel.RechargeItem,
            BaseViewHolder> {


        private String payShow;
        private String giftShow;

        public AmountAdapter(int layoutResId, List<RechargeModel.RechargeItem> data, Context
                context) {
            super(layoutResId, data);

            this.giftShow = context.getString(R.string.gift);
            this.payShow = context.getString(R.string.recharge_pay_show);

        }

        @Override
        protected void convert(BaseViewHolder helper, RechargeModel.RechargeItem item) {
            // Example: a getRenum of 100 turns the "*" in recharge_pay_show into "100". A gift
            // count of 0 or less leaves the gift text empty.
            helper.setText(R.id.tv_amount, payShow.replace("*", String.valueOf(item.getRenum())));
            if (item.getGiftnum() <= 0) {
                helper.setText(R.id.tv_gift_amount, "");
            } else
                helper.setText(R.id.tv_gift_amount, giftShow.replace("*",
                        String.valueOf(item.getGiftnum())));

            // Selection is set on both the amount text and the whole row, and cleared explicitly
            // because list rows are reused.
            if (item.isCheck()) {
                helper.getView(R.id.tv_amount).setSelected(true);
                helper.convertView.setSelected(true);
            } else {
                helper.getView(R.id.tv_amount).setSelected(false);
                helper.convertView.setSelected(false);
            }
        }

    }
}
