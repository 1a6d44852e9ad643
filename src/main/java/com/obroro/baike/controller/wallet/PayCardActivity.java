/*
 * Lets the user pay for an order with Alipay or WeChat, then opens PayResultActivity_ with the
 * outcome. initUi reads the price, description and order id from the launching intent. Only when
 * an access token and a user id are stored does it wire the radio group, register the receiver and
 * bind PayService. Picking a payment way calls createOrder, whose success callback either starts
 * the WeChat flow through PayService, which answers later by broadcast, or runs Alipay's payV2 on
 * a worker thread that posts to handler. Order details reach the result screen in the shared
 * bundle field, and a paid order leads to getCardInfo, which sets this activity's result and
 * finishes it.
 */
package com.obroro.baike.controller.wallet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AlipayResultModel;
import com.obroro.baike.model.CardInfoModel;
import com.obroro.baike.model.CreateOrderModel;
import com.obroro.baike.pref.ACache;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_pay_card)
public class PayCardActivity extends BaseBackActivity {

    /**
     * Extra keys the caller must supply. All three must be present or initUi sets nothing up.
     */
    public static String keyPrice = "0";
    public static String keyDescription = "1";
    public static String keyOrderId = "2";

    /**
     * Key for the order bundle sent to PayResultActivity_. It shares the string "0" with keyPrice,
     * but the two are used on different intents.
     */
    public static String keyResult = "0";

    /**
     * Message code the Alipay worker thread uses to hand its result to handler on the main thread.
     */
    final int whatOrderResult = 100;

    /**
     * Assigned in initId. Child 0 selects Alipay, and any other checked child selects WeChat.
     */
    RadioGroup rgPayWay;


    private IWXAPI api;
    /**
     * Keys used: u user id, o order number, p price, w pay way, t pay type, r paid flag.
     * PayResultActivity reads the same keys.
     */
    Bundle bundle; // 只为储存支付宝充值, ”微信充值“订单信息, 用于查询及显示

    // 只有注册了广播并绑定了服务时才需要在 onDestroy 中释放
    boolean registered;

    /**
     * BIND_AUTO_CREATE creates PayService if it is not running. getService is called only when the
     * binder is a PayServiceBinder.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            if (iBinder instanceof PayService.PayServiceBinder) {
                ((PayService.PayServiceBinder) iBinder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Only the WeChat action is acted on; other actions, including Alipay's, fall through. A
     * status other than RESULT_SUCCESS, including a missing extra, counts as failure.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (PayService.ACTION_WECHAT_PAY.equals(action)) { // 微信充值
                String payResultStatus = intent.getStringExtra(PayService.keyResult);
                if (PayService.RESULT_SUCCESS.equals(payResultStatus)) {
                    onSuccess();
                } else {
                    onFailed();
                }
            }
        }
    };

    /**
     * Built during activity construction, so it runs on the main thread. That lets the Alipay
     * worker thread start activities and network calls through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case whatOrderResult: // 支付宝充值
                    // This is the bundle the worker thread filled and attached with setData. Its
                    // "u" key supplies the user id for getCardInfo.
                    Bundle bundle = msg.getData();

                    // A failure's result screen is opened by onFailed.
                    if (bundle.getBoolean("r")) {
                        startActivity(new Intent(PayCardActivity.this, PayResultActivity_.class)
                                .putExtra(keyResult, bundle));
                        getCardInfo(bundle.getString("u"));
                    } else {
                        onFailed();
                    }
                    break;
            }
        }
    };

    /**
     * Runs once the decor view is attached and already has window layout params to update, so the
     * window can be moved to the bottom end corner.
     */
    @Override
    public void onAttachedToWindow() {
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();


        //这里设置了悬浮窗口的重力方向为底部
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

        //将设置好的属性set回去
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when initUi returned early. Unbinding a connection that was never bound, or
        // unregistering a receiver that was never registered, throws IllegalArgumentException.
        if (registered) {
            unbindService(connection);
            unregisterReceiver(receiver);
        }
    }

    @AfterViews
    void initUi() {
        initId();
        setTitle("");

        // 微信充值
        api = WXAPIFactory.createWXAPI(this, null);
        // The app id must be registered with the WeChat SDK before any WeChat payment request is
        // sent.
        api.registerApp(getString(R.string.weixin_app_id));


        Intent intent = getIntent();
        // If any of the three extras is missing, no listener is set, so choosing a payment way
        // does nothing.
        if (!intent.hasExtra(keyPrice) || !intent.hasExtra(keyDescription) || !intent.hasExtra(keyOrderId)) {
            return;
        }

        final String price = intent.getStringExtra(keyPrice);
        intent.getStringExtra(keyDescription);
        final String orderId = intent.getStringExtra(keyOrderId);

        ACache.get(this);

        // Without a token or user id, the payment group is disabled and neither the receiver nor
        // the service is set up. That also leaves registered false for onDestroy.
        if (TextUtils.isEmpty(userPreferences.accessToken().get())) {
            rgPayWay.setEnabled(false);
            return;
        }

        final String userId = userPreferences.userId().get();
        if (TextUtils.isEmpty(userId)) {
            rgPayWay.setEnabled(false);
            return;
        }

        rgPayWay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Compares against the first child's id. For example, checking child 0 starts
                // Alipay and checking child 1 starts WeChat.
                if (checkedId == rgPayWay.getChildAt(0).getId()) {
                    aliPay(userId, orderId, price);
                } else {
                    weChatPay(userId, orderId, price);
                }
            }
        });


        // 注册广播, 获取微信充值
        IntentFilter filter = new IntentFilter(PayService.ACTION_WECHAT_PAY);
        filter.addAction(PayService.ACTION_ALI_PAY);
        // From API 33 (TIRAMISU), a receiver registered in code must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }


        // 微信或支付宝支付
        bindService(new Intent(this, PayService.class), connection, Context.BIND_AUTO_CREATE);
        // Set only after both registration and binding, so onDestroy releases the two together.
        registered = true;
    }

    void initId() {
        rgPayWay = findViewById(R.id.rb_method);
    }


    /**
     * Expects bundle to have been filled by weChatPay's order callback. It marks the payment paid,
     * shows the result screen, then refreshes card info, which may finish this activity.
     */
    protected void onSuccess() {
        bundle.putBoolean("r", true);
        startActivity(new Intent(this, PayResultActivity_.class)
                .putExtra(keyResult, bundle));

        getCardInfo(userId);
    }

    /**
     * Marks the payment unpaid in bundle and shows the result screen. It then finishes with
     * RESULT_CANCELED so the caller sees no purchase.
     */
    protected void onFailed() {
        bundle.putBoolean("r", false);
        startActivity(new Intent(this, PayResultActivity_.class)
                .putExtra(keyResult, bundle));

        setResult(RESULT_CANCELED);
        finish();
    }


    //region weChat pay

    private void weChatPay(final String userId, final String orderId, final String price) {

        final String payWay = Config.WXPAY;

        createOrder(userId, orderId, price, payWay, new IGetOrderSuccess() {
            @Override
            public void getOrderSuccess(String param, String orderNo) {

                // A new bundle per order keeps data from an earlier attempt out of the result
                // screen. Type "11" is what PayResultActivity labels 月卡 and handles in back().
                bundle = new Bundle();
                bundle.putString("u", userId);
                bundle.putString("o", orderNo);
                bundle.putString("p", price);
                bundle.putString("w", payWay);
                bundle.putString("t", "11");


                // PayService performs the WeChat request. Its outcome returns as an
                // ACTION_WECHAT_PAY broadcast to receiver, which calls onSuccess or onFailed.
                PayService.startActionWeChatPay(PayCardActivity.this, param, orderNo, "11");
            }
        });
    }


    //endregion

    //region ali pay
    private void aliPay(final String userId, final String orderId, final String price) {

        final String payWay = Config.AlIPAY;

        createOrder(userId, orderId, price, payWay, new IGetOrderSuccess() {
            @Override
            public void getOrderSuccess(final String param, String orderNo) {
                // payV2 blocks until the Alipay flow ends, so it runs off the main thread. The
                // second argument, true, asks the SDK to show its loading dialog.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(PayCardActivity.this);

                        Map<String, String> result = alipay.payV2(param, true);

                        // 解析支付结果
                        AlipayResultModel resultModel = new AlipayResultModel(result);

                        // obtainMessage(what) makes handler the target, so sendToTarget below
                        // delivers the message to handleMessage on the main thread.
                        Message msg = handler.obtainMessage(whatOrderResult);

                        bundle = new Bundle();
                        bundle.putString("u", userId);
                        bundle.putString("o", orderNo);
                        bundle.putString("p", price);
                        bundle.putString("w", payWay);
                        bundle.putString("t", "11");
                        // Only resultStatus "9000" sets r to true. Any other status, including a
                        // missing one, sets r to false, and the handler then calls onFailed.
                        if ("9000".equals(resultModel.getResultStatus())) { // 支付宝状态
                            bundle.putBoolean("r", true);
                        } else {
                            bundle.putBoolean("r", false);
                        }
                        msg.setData(bundle);

                        msg.sendToTarget();

                    }
                });

                thread.start();
            }
        });
    }


    //endregion

    //region create order


    interface IGetOrderSuccess {
        void getOrderSuccess(String param, String orderNo);
    }

    /**
     * Creates the server order and passes the payment parameter string and the order number to
     * getOrderSuccess. It returns silently if any argument is empty. id must parse as an int, or
     * Integer.parseInt throws NumberFormatException. The fixed 11 matches the "t" value put in the
     * result bundle.
     */
    void createOrder(String userId, String id, String price, final String payWay, final IGetOrderSuccess getOrderSuccess) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(id) || TextUtils.isEmpty(payWay) || TextUtils.isEmpty(price)) {
            return;
        }

        // Disabled so that a second order cannot be created while this one is pending. A disabled
        // group still lets its buttons be checked, so they are disabled too.
        rgPayWay.setEnabled(false);
        for (int i = 0; i < rgPayWay.getChildCount(); i++) rgPayWay.getChildAt(i).setEnabled(false);

        apiHelper.createOrder(userId, price, 11, payWay, Integer.parseInt(id), getHttpUIDelegate(), getString(R.string.creating_order),

                new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, CreateOrderModel result) {
                        super.onApiCallback(httpResponse, result);

                        // A failed HTTP response or a null body stops here. Only API_CODE_OK
                        // passes R1 (order info) and R2 (order number) on; any other code toasts
                        // codeMsg.
                        if (httpResponse.isSuccessful()) {
                            if (result == null) {
                                return;
                            }

                            if (Config.API_CODE_OK.equals(result.code)) {

                                getOrderSuccess.getOrderSuccess(result.getData().getR1_OrderInfo(), result.getData().getR2_OrderNo());

                            } else {
                                toast(result.codeMsg);
                            }
                        }
                    }
                });
    }

    //endregion

    private void getCardInfo(String userId) {

        // Queries the user's card after a payment and returns the days left to the caller. With an
        // empty user id nothing happens and the activity stays open.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        apiHelper.getCardInfo(userId, getHttpUIDelegate(), "",
                new ApiCallback<CardInfoModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, CardInfoModel result) {
                        super.onApiCallback(httpResponse, result);

                        if (httpResponse.isSuccessful()) {

                            if (result == null) {
                                return;
                            }
                            if (Config.API_CODE_OK.equals(result.getCode())) {

                                // Only status 1 computes the days left. Any other status finishes
                                // with RESULT_CANCELED.
                                if (1 == result.getData().getStatus()) {

                                    String endTime = result.getData().getInfo().getCardend();

                                    // Times are Unix seconds. If the card has not started yet,
                                    // counting begins at its start rather than now.
                                    long currentTime = System.currentTimeMillis() / 1000;
                                    String startString = result.getData().getInfo().getCardstart();
                                    if (currentTime <= Long.parseLong(startString)) {
                                        currentTime = Long.parseLong(startString);
                                    }

                                    // Whole days left, rounded down. For example, end 1,000,000 s
                                    // and now 800,000 s gives 200,000 / 3600 = 55, then 55 / 24 =
                                    // 2 days.
                                    int leftDays = (int) ((Long.parseLong(endTime) - currentTime) / (60 * 60) / 24);

                                    // With zero or fewer days, no result is set and the activity
                                    // stays open.
                                    if (leftDays > 0) {// 有月卡时间

                                        setResult(RESULT_OK, new Intent().putExtra(CardBagActivity.keyCardSituation, leftDays));
                                        finish();
                                    }

                                } else  // 购买月卡, 没有月卡
                                {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }

                    }
                });
    }
}
