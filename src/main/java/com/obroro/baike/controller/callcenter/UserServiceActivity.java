/*
 * Serves as the user-service hub. When a token is present it asks the server for the user's last
 * ride and shows its bike number and start and end times. The bike number is also kept so the help
 * link can pass it to BugSubmitActivity_. The other rows open a phone-dialer confirmation or call
 * skipToWeb, which opens UserGuideActivity_ with a web page chosen by a file key and a title.
 */
package com.obroro.baike.controller.callcenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.map.MyCustomDialog;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LastRideModel;
import com.obroro.baike.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 用户服务页 最近行程
 */
@EActivity(R.layout.activity_userservice)
public class UserServiceActivity extends BaseBackActivity {

    @ViewById(R.id.tv_bikeno)
    TextView mTvBikeNo;
    @ViewById(R.id.tv_starttime)
    TextView mTvStartTime;
    @ViewById(R.id.tv_endtime)
    TextView mTvEndTime;
    @ViewById(R.id.layout_last_ride)
    LinearLayout mLayoutLast;
    /**
     * Stays null until a last ride loads, and the help link does nothing while it is null.
     */
    private String bike_number=null;

    @AfterViews
    void initUI() {
        // Timestamps are shown as year, month, day, hour and minute.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // With no token the last-ride request is skipped, so the layout keeps its original
        // visibility and the help link stays inactive.
        if (!TextUtils.isEmpty(token)) {
            apiHelper.getLastRide(userId, getHttpUIDelegate(), "查询中", new ApiCallback<LastRideModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, LastRideModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (model.code.equals(Config.API_CODE_OK)) {
                            // A successful reply with no data means there is no earlier ride, so a
                            // toast is shown and the layout stays as it was.
                            if (model.getData()!=null){
                                bike_number = model.getData().getR1_BikeNo();
                                mTvBikeNo.setText(model.getData().getR1_BikeNo());
                                // The server times are in seconds and are multiplied by 1000 for
                                // Date, which takes milliseconds, e.g. 90 becomes 90000.
                                mTvStartTime.setText(sdf.format(new Date(model.getData().getR2_StartTime().longValue() * 1000L)));
                                mTvEndTime.setText(sdf.format(new Date(model.getData().getR3_EndTime().longValue() * 1000L)));
                                mLayoutLast.setVisibility(View.VISIBLE);
                            } else {
                                toast("无上次骑行记录");
                            }

                        }
                    }

                }
            });
        }
    }

    @Override
    @Click({R.id.layout_phone, R.id.layout_refund, R.id.layout_recharge,
            R.id.layout_account, R.id.layout_appuse, R.id.layout_riding, R.id.layout_others, R.id.layout_attention, R.id.tv_need_help,R.id.layout_about})
    public void onClick(View v) {
        // The base class handles the click first, then the switch below handles this screen's own
        // views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_phone:
                MyCustomDialog dialog = new MyCustomDialog(UserServiceActivity.this, new String[]{"取消", "确定"}, "联系我们", "确定拨打客服电话: " + getString(R.string.service_phone), new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        // Only the confirm button dials; any other button just closes the dialog.
                        if (view.getId() == R.id.btn_confirmd) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + getString(R.string.service_phone)));
                            startActivity(intent);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.layout_refund:
                // The first argument is the file key sent to the web page and the second is the
                // screen title.
                skipToWeb(Config.return_deposite_way, "退还押金", this);
                break;
            case R.id.layout_recharge:
                skipToWeb(Config.recharge, getText(R.string.recharge).toString(), this);
                break;

            //骑行问题 账户问题 app使用 其他问题 热点关注 关于骆驼
            case R.id.layout_riding:
                skipToWeb("riding_problem", "骑行问题", this);
                break;
            case R.id.layout_account:
                skipToWeb("account_problem", "账户问题", this);
                break;
            case R.id.layout_appuse:
                skipToWeb("use_problem", "APP使用", this);
                break;
            case R.id.layout_others:
                skipToWeb("other_problem", "其他问题", this);
                break;
            case R.id.layout_attention:
                skipToWeb("hotspot_issues", "热点关注", this);
                break;
            case R.id.layout_about:
                skipToWeb("about_camel", getText(R.string.about_camel).toString(), this);
                break;
            case R.id.tv_need_help:
                // Passes the last ride's bike number on to the report screen.
                if (bike_number!=null){
                    Intent intent = new Intent(this,BugSubmitActivity_.class);
                    intent.putExtra("bike_number",bike_number);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Static, so any activity can open a help page by passing itself as the launcher.
     */
    public static void skipToWeb(String file, String title, Activity activity) {
        Intent intent = new Intent(activity, UserGuideActivity_.class);
        // The file key is appended to the query string as given, without encoding.
        intent.putExtra("url", "http://service.example/index.php?s=/home/Notice/index.html&file=" + file);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
