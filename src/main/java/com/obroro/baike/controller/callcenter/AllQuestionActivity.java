/*
 * Help-centre screen listing question categories. Once views are bound it sets a white status bar,
 * and it handles taps: the back icon closes the screen, and each category row only shows a toast
 * with that row's title instead of opening further content.
 */
package com.obroro.baike.controller.callcenter;

import android.view.View;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 所有问题
 */
@EActivity(R.layout.activity_allquestion)
public class AllQuestionActivity extends BaseActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    /**
     * Every id bound here has a matching case in the switch below, so adding a row means updating
     * both lists.
     */
    @Click({R.id.iv_back, R.id.layout_about_bike, R.id.layout_about_terrace, R.id.layout_car_fare, R.id.layout_unlocking, R.id.layout_bike_return, R.id.layout_login})
    void onClick(View view) {
        // Any view id outside these seven cases passes through the switch with no effect.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_about_bike:
                toast("关于单车");
                break;
            case R.id.layout_about_terrace:
                toast("关于平台");
                break;
            case R.id.layout_car_fare:
                toast("车费与押金");
                break;
            case R.id.layout_unlocking:
                toast("预约与开关锁");
                break;
            case R.id.layout_bike_return:
                toast("还车相关");
                break;
            case R.id.layout_login:
                toast("注册与账号");
                break;
        }
    }
}
