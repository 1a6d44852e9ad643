/*
 * Lets the user edit a nickname and submit it to the server. The window is centred, a clear icon
 * is shown only while the field has text, and an empty name is refused with a toast. After a
 * successful response with the OK code, the new name is written into the cached "user_info" entry
 * and returned to the caller as the "nickname" extra with RESULT_OK, and the screen closes.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 编辑昵称界面
 */
@EActivity(R.layout.activity_nickname)
public class NicknameActivity extends BaseBackActivity {

    @ViewById(R.id.et_nickname)
    EditText mEtNickname;
    @ViewById(R.id.iv_clean)
    ImageView mIvClean;

    /**
     * Set in initUI; the save callback reads and rewrites the "user_info" entry through it.
     */
    private ACache mACache;

    /**
     * After the window is attached, its decor view's gravity is set to centre, which assumes the
     * view's LayoutParams are WindowManager.LayoutParams. super is not called.
     */
    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mEtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon follows the text: it is hidden when the text is empty and shown
                // otherwise.
                if (TextUtils.isEmpty(s.toString())) {
                    mIvClean.setVisibility(View.GONE);
                } else {
                    mIvClean.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both clicks go through one method and are told apart by view id.
     */
    @Click({R.id.iv_clean, R.id.tv_conserve})
    void Click(View v) {
        switch (v.getId()) {
            case R.id.iv_clean: {
                // Clearing the text also fires afterTextChanged, which hides the icon as well.
                mEtNickname.setText("");
                mIvClean.setVisibility(View.GONE);
            }
            break;
            case R.id.tv_conserve: {
                final String nickname = mEtNickname.getText().toString();
                // The name is sent as typed; only an empty string is rejected, so a name of spaces
                // gets through.
                if (TextUtils.isEmpty(nickname)) {
                    toast("昵称不能为空");
                    return;
                }
                apiHelper.changeNickname(userId, nickname, getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                        super.onApiCallback(response, model);
                        // On an HTTP failure or a non-OK code, this callback does nothing more, so
                        // the screen stays open.
                        if (response.isSuccessful()) {
                            if (model.code.equals(Config.API_CODE_OK)) {
                                // The cached "user_info" entry, when present, is rewritten with
                                // the new nickname so later reads of the cache see it.
                                UserInfoModel.Data userInfoData = (UserInfoModel.Data) mACache.getAsObject("user_info");
                                if (userInfoData != null) {
                                    userInfoData.getR1_User().setNickname(nickname);
                                    mACache.put("user_info", userInfoData);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("nickname", nickname);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                });
            }
            break;
        }
    }
}
