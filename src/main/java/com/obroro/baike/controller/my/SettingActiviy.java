/*
 * Shows the settings screen and sends each tapped row to its action. Rows can close the screen,
 * open an agreement page, dial customer service, check for an app upgrade or log out. Logout and
 * contact-us go through a confirm dialog, and the dialog callback does the real work. A confirmed
 * logout calls the server, and only a success code wipes the stored preferences and several shared
 * cache keys. It then posts a logout event and closes the screen.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.EventUtil;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting)
public class SettingActiviy extends BaseActivity {
    /**
     * Cache shared with other screens: logout removes "0" and "refund_type", which the balance
     * screen writes, and "user_info", which the verification screen writes.
     */
    private ACache mACache;
    private MyCustomDialog mDialog;
    /**
     * Passed to EventUtil.post after a successful logout; the balance screen's subscriber clears
     * its credentials for any string starting with LOG_OUT.
     */
    private String LOG_OUT = "LOG_OUT_MANUAL";
    @ViewById(R.id.tv_app_ver)
    TextView mTvAppVer;

    @AfterViews
    void initUI() {
        // Set here so that the logout branch of onClick and the callback in LogOut find it ready.
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mTvAppVer.setText(getString(R.string.english_name) + " " + VerUtil.getVer(this));
    }

    @Click({R.id.layout_use_treaty, R.id.btn_logout, R.id.layout_about_camel,
            R.id.iv_back, R.id.layout_cash, R.id.layout_recharge, R.id.layout_contact_us, R.id.layout_appver})
    void onClick(View view) {
        String ridingStatus = null;
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_logout:
                ridingStatus = mACache.getAsString("riding_status");
                Log.i(SettingActiviy.class.getSimpleName(), "onClick: redding status " + ridingStatus);
                // Logout is refused only when the user is logged in and a cached riding status
                // exists that is not "2". For example, "1" shows the toast and stops, while null
                // or "2" fall through to the confirm dialog.
                if (checkLogin() && ridingStatus != null && !"2".equals(ridingStatus)) {
                    toast("当前无法退出");
                    break;
                }
                // mDialog is replaced on each tap. Only the confirm button (btn_confirmd) starts
                // logout; any other button id does nothing here.
                mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "退出登录", "确认退出登陆么？", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        if (view.getId() == R.id.btn_confirmd) {
                            LogOut();
                        }
                    }
                });
                mDialog.show();
                break;
            case R.id.layout_about_camel:
                skipToWeb("about_camel", getText(R.string.about_camel).toString());
                break;
            case R.id.layout_cash:
                skipToWeb("deposit_fare", getText(R.string.deposite_introduce).toString());
                break;
            case R.id.layout_recharge:
                skipToWeb("recharge_agreement", getText(R.string.pay_treay).toString());
                break;
            case R.id.layout_use_treaty:
                skipToWeb("user_agr", getText(R.string.user_treay).toString());
                break;
            case R.id.layout_contact_us:
                mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "联系我们", "确定拨打客服电话: " + getString(R.string.service_phone), new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        if (view.getId() == R.id.btn_confirmd) {
                            // ACTION_DIAL with a tel: URI only opens the dialer with the service
                            // number filled in. The user still places the call, so no call
                            // permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            Uri data = Uri.parse("tel:" + getString(R.string.service_phone));
                            intent.setData(data);
                            startActivity(intent);
                        }
                    }
                });
                mDialog.show();
                break;
            case R.id.layout_appver:
                // Asks the Bugly Beta library to check for a newer app version.
                Beta.checkUpgrade();
                break;
        }
    }

    /**
     * With no stored user id it returns silently, with no request and no toast.
     */
    private void LogOut() {
        String userId = userPreferences.userId().get();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        apiHelper.LogOut(userId, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel resData) {
                super.onApiCallback(response, resData);
                if (response.isSuccessful()) {
                    // A non-OK code only shows the failure toast. A response that is not
                    // successful shows nothing here beyond what the base callback does.
                    if (resData.code.equals(Config.API_CODE_OK)) {
                        // Preferences are cleared before the cache keys are removed and the event
                        // is posted, so the session is already gone when subscribers run.
                        userPreferences.clear();
                        mACache.remove("user_info");
                        mACache.remove("0");
                        mACache.remove("refund_type"); // 退款类型
                        mACache.remove("coupon_size");
                        mACache.remove("MEMBER_LEVEL");
                        EventUtil.post(LOG_OUT);
                        finish();
                        toast("退出成功");
                    } else {
                        toast("退出失败");
                    }
                }
            }

        });
    }


    /**
     * Appends the page name as the file parameter of a fixed notice address. For example,
     * "user_agr" gives a URL ending in file=user_agr, which is opened in UserGuideActivity_ under
     * the given title.
     */
    private void skipToWeb(String page, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        String url = "http://app.example/index.php?s=/home/Notice/index.html&file=" + page;
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
