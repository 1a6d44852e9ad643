/*
 * Runs WeChat and Alipay payments for orders whose payment data comes from the caller, and reports
 * the verified result to the app by broadcast. Callers start it with startActionWeChatPay or
 * startActionAliPay. onHandleIntent takes each intent on the IntentService worker thread and,
 * while isPaying is false, sets it and hands off to the WeChat or Alipay handler. Alipay runs
 * synchronously there and then calls checkOrder, while WeChat only sends the request, and a later
 * call to the public paySuccess on the bound instance runs checkOrder with the stored orderNo.
 * checkOrder asks the server for the order and ends in paySuccess or payFailed, which broadcast
 * the result and clear isPaying.
 */
package com.obroro.baike.controller.wallet;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AlipayResultModel;
import com.obroro.baike.model.OrderInfoModel;
import com.obroro.baike.model.WXPayModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.Refer;

import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PayService extends IntentService {
    /**
     * WeChat API handle, created and registered with the app id in onCreate; handleActionWeChat
     * sends its requests through it.
     */
    private IWXAPI iwxapi;
    private UserPreferences userPreferences;
    private ApiHelper apiHelper;
    private HttpUIDelegate httpUIDelegate;
    /**
     * userId and token are read once in onCreate; checkOrder sends no request unless both are
     * non-empty.
     */
    private String userId;
    private String token;
    /**
     * Order number of the payment in progress: set by handleActionWeChat, read by the public
     * paySuccess, cleared by the private paySuccess.
     */
    private String orderNo;
    private String orderTy;
    /**
     * Guard against starting a second payment: set in onHandleIntent, reset only by paySuccess,
     * payFailed or setPaying. While it is true, new pay intents are dropped rather than queued.
     */
    private boolean isPaying = false;
    /**
     * One binder instance, returned from every onBind, that gives bound clients the service
     * object.
     */
    private PayServiceBinder mBinder = new PayServiceBinder();
    // 启动支付页面的 context  {alipay}
    public Context context;

    public PayService() {
        super("PayService");
    }

    /**
     * The same action strings name both the start intents and the result broadcasts sent by
     * paySuccess and payFailed, so receivers filter on these constants.
     */
    public static final String ACTION_WECHAT_PAY = "com.obroro.baike.controller.wallet.action.FOO";
    public static final String ACTION_ALI_PAY = "com.obroro.baike.controller.wallet.action.BAZ";

    @Override
    public void onCreate() {
        super.onCreate();
        iwxapi = WXAPIFactory.createWXAPI(this, null);
        iwxapi.registerApp(getString(R.string.weixin_app_id));
        apiHelper = new ApiHelper(this);
        userPreferences = new UserPreferences(getApplicationContext());
        userId = userPreferences.userId().get();

        token = userPreferences.accessToken().get();
        httpUIDelegate = new DefaultHttpUIDelegate(this, new Refer<>());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Extra keys shared by the two start methods and onHandleIntent; all three values travel as
     * strings.
     */
    private static final String EXTRA_ORDER_INFO = "com.obroro.baike.controller.wallet.PARAM1";
    private static final String EXTRA_ORDER_NUMBER = "com.obroro.baike.controller.wallet.PARAM2";
    private static final String EXTRA_ORDER_TYPE = "com.obroro.baike.controller.wallet.PARAM3";

    /**
     * Starts this service to pay an order with WeChat, with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionWeChatPay(Context context, String order, String ordernumber, String ordertype) {
        Intent intent = new Intent(context, PayService.class);
        intent.setAction(ACTION_WECHAT_PAY);
        intent.putExtra(EXTRA_ORDER_INFO, order);
        intent.putExtra(EXTRA_ORDER_NUMBER, ordernumber);
        intent.putExtra(EXTRA_ORDER_TYPE, ordertype);
        context.startService(intent);
    }

    /**
     * Starts this service to pay an order with Alipay, with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAliPay(Context context, String order, String ordernumber, String ordertype) {
        Intent intent = new Intent(context, PayService.class);
        intent.setAction(ACTION_ALI_PAY);
        intent.putExtra(EXTRA_ORDER_INFO, order);
        intent.putExtra(EXTRA_ORDER_NUMBER, ordernumber);
        intent.putExtra(EXTRA_ORDER_TYPE, ordertype);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time. Both branches read the same three extras,
     * and if isPaying is already true the intent is discarded without any broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_WECHAT_PAY.equals(action)) {
                final String order = intent.getStringExtra(EXTRA_ORDER_INFO);
                final String ordernumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
                final String ordertype = intent.getStringExtra(EXTRA_ORDER_TYPE);
                if (!isPaying) {
                    isPaying = true;
                    handleActionWeChat(order, ordernumber, ordertype);
                }
            } else if (ACTION_ALI_PAY.equals(action)) {
                final String order = intent.getStringExtra(EXTRA_ORDER_INFO);
                final String ordernumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
                final String ordertype = intent.getStringExtra(EXTRA_ORDER_TYPE);
                if (!isPaying) {
                    isPaying = true;
                    handleActionAliPay(order, ordernumber, ordertype);
                }

            }
        }
    }

    /**
     * 确认支付成功
     */
    public void paySuccess(String ordertype) {
        // {支付完成后 需要再次从服务端获取数据验证是否 支付成功}
        checkOrder(orderNo, ordertype, EXTRA_ORDER_TYPE);
    }

    public static String keyResult = "keyResult";
    public static String keyOrderData = "keyOrderData";
    public static String RESULT_SUCCESS = "RESULT_SUCCESS";
    public static String RESULT_FAILED = "RESULT_FAILED";

    /**
     * Broadcasts success to this app only, through setPackage. An ordertype of "3" uses the WeChat
     * action and "1" the Alipay action; any other value sends nothing but still clears orderNo and
     * isPaying. Order data is attached only when non-null, so receivers must allow it to be
     * absent.
     */
    private void paySuccess(String ordertype, OrderInfoModel.Data data) {
        if ("3".equals(ordertype)) { // wechat
            Intent intent = new Intent(ACTION_WECHAT_PAY);
            intent.setPackage(getPackageName());
            intent.putExtra(keyResult, RESULT_SUCCESS);
            if (data != null)
                intent.putExtra(keyOrderData, data);
            sendBroadcast(intent);
        } else if ("1".equals(ordertype)) {
            Intent intent = new Intent(ACTION_ALI_PAY);
            intent.setPackage(getPackageName());
            intent.putExtra(keyResult, RESULT_SUCCESS);
            if (data != null)
                intent.putExtra(keyOrderData, data);
            sendBroadcast(intent);
        }
        orderNo = null;
        isPaying = false;
    }

    // 支付失败
    public void payFailed(String ordertype) {
        // Same routing by ordertype as the private paySuccess, but with no order data attached;
        // orderNo is kept and only isPaying is cleared.
        if ("3".equals(ordertype)) { // wechat
            Intent intent = new Intent(ACTION_WECHAT_PAY);
            intent.setPackage(getPackageName());
            intent.putExtra(keyResult, RESULT_FAILED);
            sendBroadcast(intent);
        } else if ("1".equals(ordertype)) {
            Intent intent = new Intent(ACTION_ALI_PAY);
            intent.setPackage(getPackageName());
            intent.putExtra(keyResult, RESULT_FAILED);
            sendBroadcast(intent);
        }
        isPaying = false;

    }

    /**
     * Handle the WeChat payment in the provided background thread with the provided
     * parameters.
     */
    private void handleActionWeChat(String order, String ordernumber, String ordertype) {
        // A null order throws here, before orderNo and orderTy are stored.
        if (order == null)
            throw new RuntimeException("order info is null ");
        Log.i("mTag", "handleActionWeChat: order info " + order);
        // Stored so the later public paySuccess call can verify this order by its number.
        this.orderNo = ordernumber;
        this.orderTy = ordertype;
        // order is JSON whose fields fill the PayReq below; fastjson maps it onto WXPayModel.
        WXPayModel weixinPayBean = JSON.parseObject(order.replaceAll("\\'", "'"), WXPayModel.class);

        PayReq request = new PayReq();
        request.appId = weixinPayBean.getAppid();
        request.partnerId = weixinPayBean.getPartnerid();
        request.prepayId = weixinPayBean.getPrepayid();
        // The package value is a fixed literal, not taken from the parsed model.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = weixinPayBean.getNoncestr();
        request.timeStamp = weixinPayBean.getTimestamp();
        request.sign = weixinPayBean.getSign();
        // This only hands the request to WeChat. The outcome is not known here, so isPaying stays
        // true until paySuccess or payFailed runs.
        iwxapi.sendReq(request);//发送调起微信的请求
    }

    /**
     * Handle the Alipay payment in the provided background thread with the provided
     * parameters.
     */
    private void handleActionAliPay(String order, String ordernumber, String ordertype) {
        // Without an Activity given through setContext, the payment is reported as a failed Alipay
        // payment at once.
        if (this.context == null) {
            payFailed("1");
            return;
        }
        // context must be an Activity; any other Context type fails this cast.
        Activity activity = (Activity) context;
        PayTask alipay = new PayTask(activity);

        // payV2 blocks until the user finishes, which does not stall the UI because onHandleIntent
        // runs off the main thread.
        Map<String, String> result = alipay.payV2(order, true);
        Log.i("Tag", result.toString());

        // The status is read from the SDK's result map; any other status goes straight to
        // payFailed without asking the server.
        AlipayResultModel alipayResultModel = new AlipayResultModel(result);
        String resultStatus = alipayResultModel.getResultStatus();
        // 判断resultStatus 为“9000”则代表支付成功
        if (resultStatus.equals("9000")) {
            // 支付成功
            checkOrder(ordernumber, "1", ordertype);
        } else {
            // 支付失败
            payFailed("1");
        }
    }

    /**
     * The third parameter is only checked for being non-empty; the second, ordertype, picks the
     * broadcast action. For example, Alipay calls this with "1", so a verified order is broadcast
     * on ACTION_ALI_PAY. If userId, token or orderType is empty, nothing is requested and nothing
     * is broadcast.
     */
    private void checkOrder(final String ordernumber, final String ordertype, String orderType) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(orderType)) {
            // The request sends userId and ordernumber, and the token only takes part in the guard
            // above. The callback runs once the server answers.
            apiHelper.checkOrder(userId, ordernumber, httpUIDelegate, "查询中", new ApiCallback<OrderInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse httpResponse, OrderInfoModel orderInfoModel) {
                    super.onApiCallback(httpResponse, orderInfoModel);
                    // A failed HTTP call counts as a failed payment. A successful call with
                    // API_CODE_OK counts as paid and passes the server's order data on.
                    if (!httpResponse.isSuccessful()) {
                        payFailed(ordertype);
                        return;
                    }

                    if (orderInfoModel == null)
                        return;

                    if (orderInfoModel.code.equals(Config.API_CODE_OK)) {
                        // 充值成功
                        paySuccess(ordertype, orderInfoModel.getData());
                    } else {
                        // 充值失败
                        payFailed(ordertype);
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding clears a context left by an earlier client. A caller must call setContext with
        // its Activity after binding and before an Alipay payment; otherwise handleActionAliPay
        // reports a failure.
        this.context = null;
        return mBinder;
    }

    /**
     * Lets a client in the same process reach the service object directly, for setContext and the
     * isPaying and orderNo accessors.
     */
    public class PayServiceBinder extends Binder {
        /**
         * 获取当前Service的实例
         *
         * @return 当前Service
         */
        public PayService getService() {
            return PayService.this;
        }
    }

    public boolean isPaying() {
        return isPaying;
    }

    /**
     * setPaying(false) lets the next pay intent through the guard in onHandleIntent.
     */
    public void setPaying(boolean paying) {
        isPaying = paying;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
