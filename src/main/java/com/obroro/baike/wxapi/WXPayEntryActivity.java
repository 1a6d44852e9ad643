/*
 * Receives the outcome of a WeChat pay request, reports it to PayService as success or failure,
 * then closes. onCreate hands the launch intent to the IWXAPI, which calls onResp, and also binds
 * PayService. The response and the binding can arrive in either order, so the outcome is kept in
 * the result field. Whichever of onResp or onServiceConnected runs second reports it and finishes.
 * onNewIntent repeats the intent handling when an already running instance is reused.
 */
package com.obroro.baike.wxapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.wallet.PayService;
import com.obroro.baike.util.StatusUtil;

public class WXPayEntryActivity extends BaseBackActivity implements IWXAPIEventHandler{

	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        initView();
        
    	// handleIntent dispatches the launch intent to onResp, so result may already be set before
    	// the binding below completes.
    	api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
    	api.handleIntent(getIntent(), this);
    	
    	bindService(new Intent(WXPayEntryActivity.this, PayService.class), connection,
                Context.BIND_AUTO_CREATE);
	}
	
	ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			if(service != null && service instanceof PayService.PayServiceBinder) {
				payService = ((PayService.PayServiceBinder)service).getService();
				// A result of -1 means no response has arrived yet, so nothing is reported here;
				// onResp reports it later, once payService is set.
				if(result == 0) {
					payService.payFailed("3");
					finish();
				} else if(result == 1) {
					payService.paySuccess("3");
					finish();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        api.handleIntent(intent, this);
    }

	private void initView() {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	boolean showLog = false;
	int result = -1;
	PayService payService;
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if(showLog) {
			Log.i("Debug", "onPayFinish, errCode = " + resp.errCode);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(showLog) {
				Log.i("Debug", "getType= "+ resp.getType());
			}
			if(showLog) {
				Log.d(TAG, "resp.errCode:"+String.valueOf(resp.errCode));
				Log.d(TAG, "errcode"+String.valueOf(resp.errCode));
			}
			// Only errCode 0 counts as success; every other code maps to result 0, a failure.
			if (resp.errCode == 0) {
				if(showLog) {
					Log.d(TAG, "成功");
				}
				result = 1;
			} else {
				result = 0;
			}
			// While the service is not yet bound, the stored result waits for onServiceConnected
			// to report it and finish.
			if(payService != null) {
				if (result == 0) {
					payService.payFailed("3");
				} else {
					payService.paySuccess("3");
				}
				finish();
			}
		}
	}



}
