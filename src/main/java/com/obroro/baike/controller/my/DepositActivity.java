/*
 * Pays the user's deposit through Alipay or WeChat Pay and opens the payment result screen on
 * success. initUI reads the amount from ACache, registers a receiver for payment broadcasts and
 * binds PayService; onDestroy releases both. Pressing pay first creates a server order. Its order
 * info goes either to the Alipay SDK on a worker thread, whose result returns through mHandler and
 * triggers a server order check, or to PayService for WeChat, whose outcome arrives through the
 * broadcast receiver. orderNo, set when the order is created, connects the two halves.
 */
package com.obroro.baike.controller.my;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.wallet.PayResultActivity_;
import com.obroro.baike.controller.wallet.PayService;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.AlipayResultModel;
import com.obroro.baike.model.CreateOrderModel;
import com.obroro.baike.model.OrderInfoModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {

	public static final int PAY_DEPOSITE = 0;
	private static final String TAG = "DepositActivity";
	TextView mTvTitle;
	/**
	 * True selects Alipay and false selects WeChat; because it starts false, WeChat is the default
	 * payment.
	 */
	public boolean isChecked = false;
	private String userId;
	private String foregift;
	@ViewById(R.id.iv_check_alipay)
	ImageView mIvAlipay;
	@ViewById(R.id.iv_check_weixin)
	ImageView mIvWeixin;
	@ViewById(R.id.tv_price)
	TextView mTvPrice;
	private ACache mACache;
	private PayService payService;
	//生成订单
	private String orderNo;
	/**
	 * The binder type check makes sure payService is only taken from a PayService binder; the
	 * field is cleared again on disconnect.
	 */
	ServiceConnection connection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			if(iBinder!=null && iBinder instanceof PayService.PayServiceBinder)
			{
				payService=((PayService.PayServiceBinder)iBinder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			payService=null;
		}
	};
	BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {


			// Alipay outcomes come back through mHandler, so only the WeChat action is acted on
			// here.
			if(intent!=null && PayService.ACTION_WECHAT_PAY.equals(intent.getAction()))
			{
				String result=intent.getStringExtra(PayService.keyResult);
				// On success, opens the result screen with the order data when it is present,
				// returns RESULT_OK to the caller and closes. On failure, shows a toast and keeps
				// the screen open; any other result value is ignored.
				if(PayService.RESULT_SUCCESS.equals(result))
				{
					Intent newIntent=new Intent(DepositActivity.this, PayResultActivity_.class);

					OrderInfoModel.Data orderData=(OrderInfoModel.Data)intent.getSerializableExtra(PayService.keyOrderData);
					if(orderData!=null)
					{
						newIntent.putExtra("orderInfo",orderData);
					}
					startActivity(newIntent);
					DepositActivity.this.setResult(RESULT_OK);
					DepositActivity.this.finish();
				}
				else if(PayService.RESULT_FAILED.equals(result))
				{
					toast(R.string.recharge_failed);
				}
			}
		}
	};


	//检查交易结果
	private void getOrderInfo(){


		// Asks the server for the state of orderNo after the SDK reports success, so the result
		// screen shows the server's order data.
		apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>()
		{
			@Override
			protected void onApiCallback(HttpResponse httpResp, OrderInfoModel json)
			{
				super.onApiCallback(httpResp, json);
				if(!httpResp.isSuccessful())
				{
					return;
				}

				if(json==null){
					return;
				}
				if(json.code.equals(Config.API_CODE_OK)){
					Intent intent =new Intent(DepositActivity.this, PayResultActivity_.class);
					intent.putExtra("orderInfo",json.getData());
					startActivity(intent);
					DepositActivity.this.setResult(RESULT_OK);
					finish();
				}else{
					toast(json.codeMsg);
				}
			}
		});
	}

	/**
	 * Created on the main thread during construction, so the SDK result posted from the payment
	 * thread is handled on the UI thread, where toasts and activity starts are allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					AlipayResultModel alipayResult = new AlipayResultModel((Map<String, String>) msg.obj);
					alipayResult.getResult();
					String status = alipayResult.getResultStatus();
					Log.i("mTag", "resultStatus:" + status);
					// Only resultStatus "9000" goes on to the server order check; any other status
					// shows a failure toast.
					if (status.equals("9000")) {
						getOrderInfo();
					}else{
						toast("支付失败");
					}

					break;
			}
		}
	};


	private String logPath="  DepositeAcitvity";
	HttpUIDelegate  httpUIDelegate=null;
	@AfterViews
	void initUI() {
		mACache = ACache.get(this);
		userId = userPreferences.userId().get();
		// The cached "foregift" value is passed through ACache.getDeposit with default "0". If
		// nothing is cached, foregift stays null and payCashPledge returns without creating an
		// order.
		foregift = mACache.getAsString("foregift");
		if (foregift != null) foregift = ACache.getDeposit(foregift, "0");
		StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
		//注册广播接收者，接收支付结果
		IntentFilter filter=new IntentFilter();
		filter.addAction(PayService.ACTION_ALI_PAY);
		filter.addAction(PayService.ACTION_WECHAT_PAY);
		registerReceiver(receiver,filter);

		//绑定支付服务
		Intent intent=new Intent(DepositActivity.this,PayService.class);
		bindService(intent,connection,Context.BIND_AUTO_CREATE);
		mTvPrice.setText(foregift);
		// The title view is looked up by hand here, not injected with @ViewById.
		mTvTitle = (TextView) findViewById(R.id.tv_deposite_title);
		mTvTitle.setText(getString(R.string.deposit_title));
	}

	@Override
	@Click({R.id.layout_alipay, R.id.layout_weixin, R.id.btn_pay})
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.layout_alipay:
				if (!isChecked) {
					mIvAlipay.setImageResource(R.drawable.check_on);
					mIvWeixin.setImageResource(R.drawable.check_off);
					isChecked = true;
				}
				break;
			case R.id.layout_weixin:
				if (isChecked) {
					mIvAlipay.setImageResource(R.drawable.check_off);
					mIvWeixin.setImageResource(R.drawable.check_on);
					isChecked = false;
				}
				break;
			case R.id.btn_pay:
				payCashPledge(getPayment());
				break;
		}
	}

	private String getPayment() {
		String payment;
		if (isChecked) {
			payment = Config.AlIPAY;
		} else {
			payment = Config.WXPAY;
		}
		return payment;
	}

	@Override
	protected void onDestroy() {
		// The delegate is cleared so a createOrder callback arriving later skips hideDialog. The
		// service binding and receiver from initUI are released here and must be undone exactly
		// once.
		super.onDestroy();
		if (httpUIDelegate!=null) {
			httpUIDelegate.hideDialog(null,"");
			httpUIDelegate=null;
		}
		unbindService(connection);
		unregisterReceiver(receiver);


	}


	private void payCashPledge(String payment) {
		 // Kept in a field so both the order callback and onDestroy can hide its dialog.
		 httpUIDelegate= getHttpUIDelegate();
		if(userId==null || foregift==null || httpUIDelegate==null){
			return;
		}

		// Creates the order for the full foregift amount with the chosen payment; the callback
		// hides the dialog before checking the response, so the dialog is dismissed on failures
		// too.
		apiHelper.createOrder(userId, foregift, 3, payment, "", httpUIDelegate, "提交订单中", new ApiCallback<CreateOrderModel>() {
			@Override
			protected void onApiCallback(HttpResponse httpResp, CreateOrderModel json) {
				super.onApiCallback(httpResp, json);
				if(httpUIDelegate!=null) {
					httpUIDelegate.hideDialog(httpResp,"");
				}
				if(!httpResp.isSuccessful()) {
					return;
				}
				if(json==null){
					return;
				}
				if(json.code.equals(Config.API_CODE_OK)){
					if(json.getData() == null) {
						return;
					}
					// Stored before paying because getOrderInfo later queries the server with this
					// number.
					orderNo=json.getData().getR2_OrderNo();

					// Payment code "1" takes the Alipay path; any other value is handed to
					// PayService for WeChat.
					if(getPayment().equals("1")){
						//支付宝订单
						aliPay(json.getData().getR1_OrderInfo());
					}else{
						PayService.startActionWeChatPay(DepositActivity.this, json.getData().getR1_OrderInfo(), orderNo, "3");
					}
				}else{
					toast(json.codeMsg);
				}
			}
		});
	}
	
	/**
	 * payV2 blocks until the payment flow finishes, so it runs on a new thread. Its result map is
	 * posted to mHandler with what set to 1, the only message that handler acts on.
	 */
	private void aliPay(final String orderInfo){
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(DepositActivity.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("Tag", result.toString());

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}
}
