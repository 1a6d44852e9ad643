/*
 * Shows the refund screen, links to the refund detail screen and lets the user cancel a pending
 * refund. initUI sets the status bar and gets the ACache used when a cancellation succeeds.
 * Cancelling calls apiHelper.cancelRefund with the inherited userId. On API_CODE_OK it writes "3"
 * under the cache key "0", sets RESULT_OK and finishes.
 */
package com.obroro.baike.controller.wallet;

import android.content.Intent;
import android.view.View;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseActivity {

    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        findViewById(R.id.tv_check_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_SINGLE_TOP reuses the detail screen if it is already on top
                // instead of stacking a second copy.
                startActivity(new Intent(RefundActivity.this, RefundDetailActivity_.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
    }

    @Click({R.id.iv_back, R.id.btn_cancel_refund})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_cancel_refund:
                // Shows "取消中" through the delegate while waiting. A failed HTTP call returns
                // without feedback, and any code other than API_CODE_OK shows the server's
                // codeMsg.
                apiHelper.cancelRefund(userId, getHttpUIDelegate(), "取消中", new ApiCallback<BaseDTOModel>() {

                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel baseDTOModel) {
                        super.onApiCallback(httpResponse, baseDTOModel);
                        if (!httpResponse.isSuccessful())
                            return;
                        if (baseDTOModel.code.equals(Config.API_CODE_OK)) {
                            toast("取消成功");
                            // The cache is written only on API_CODE_OK, before the result is set
                            // and the screen finishes.
                            mACache.put("0", "3");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            toast(baseDTOModel.codeMsg);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

}
