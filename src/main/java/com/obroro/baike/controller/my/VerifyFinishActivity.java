/*
 * Shown after identity verification finishes. It marks the verification steps as done, refreshes
 * the cached user profile in the background, and leads back to the main screen. The profile is
 * stored under "user_info", the same cache key that logout on the settings screen removes.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_verify)
public class VerifyFinishActivity extends BaseBackActivity {

    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        View identifyPhone = findViewById(R.id.identify_phone);
        View identifyMember = findViewById(R.id.identify_member);
        View identifyIdCard = findViewById(R.id.identify_id_card);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_member_identify);

        // The phone and member steps are drawn as completed through the selected state, while the
        // ID-card step is only enabled.
        identifyPhone.setSelected(true);
        identifyMember.setSelected(true);
        identifyIdCard.setEnabled(true);
        mACache = ACache.get(this);
        // The profile is fetched only when a user id is stored. A non-OK code or a failed response
        // leaves the cached "user_info" untouched.
        String userId = userPreferences.userId().get();
        if (!TextUtils.isEmpty(userId)) {
            getUserInfo(userId);
        }
    }

    @Override
    @Click(R.id.btn_complete)
    public void onClick(View view) {
        // The base class handles the click first. Then the complete button brings back the main
        // activity already on the stack, clearing the screens above it, and this screen also
        // finishes.
        super.onClick(view);
        if(view.getId() == R.id.btn_complete){
            Intent mainActivity = new Intent(this,MainActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
            finish();
        }
    }

    private void getUserInfo(String userId) {
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel resData) {
                super.onApiCallback(response, resData);
                if (response.isSuccessful() && resData.code.equals(Config.API_CODE_OK)) {
                    UserInfoModel.Data data = resData.getData();
                    mACache.put("user_info", data);
                }
            }

        });
    }
}
