/*
 * Splash screen. It draws the welcome image scaled to the screen width and sets "showpic" in
 * ACache. After three seconds it opens GuideActivity when no "first" entry is cached, or the main
 * screen otherwise, and then finishes. Back is swallowed while it waits, and onDestroy drops the
 * pending runnable so that no screen opens after the splash is gone.
 */
package com.obroro.baike.controller;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.jaeger.library.StatusBarUtil;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.main.MainActivity_;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

public class WelcomeActivity extends BaseActivity {

    private Handler mHandler = new Handler();
    private ACache mACache;

    private Runnable mActRunnable = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(mACache.getAsString("first"))) {
                startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
            } else {
                startActivity(new Intent(WelcomeActivity.this, MainActivity_.class));
            }
            WelcomeActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        //设置透明沉浸色，以及深色的状态栏
        StatusBarUtil.setTransparent(this);
        StatusUtil.setMiuiStatusBarDarkMode(this, true);
        //原几倍图大小设置
        RelativeLayout rl = findViewById(R.id.welcome_layout);
        Drawable drawable = getResources().getDrawable(R.drawable.welcome);
        WindowInfo windowInfo = new WindowInfo(this);
        // The height is the width times 1.788; for example, a 1080 px wide screen gives bounds of
        // 1080 by 1931.
        drawable.setBounds(0, 0, windowInfo.getWidth(), (int) (windowInfo.getWidth() * 1.788));
        rl.setBackground(drawable);

        // mACache must be set before mActRunnable runs; initData posts the runnable only after
        // this line.
        mACache = ACache.get(this);
        initData();
        mACache.put("showpic", "true");
    }

    private void initData() {
        mHandler.postDelayed(mActRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, including mActRunnable, so a destroyed
        // splash never starts the next screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back, so the splash cannot be left before the timer fires.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
