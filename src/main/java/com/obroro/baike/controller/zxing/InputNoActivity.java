/*
 * Lets the user type a bike number into a grid view and hands it back to the calling screen as an
 * activity result, checking only that exactly NUM_LENGTH characters were entered. The screen is a
 * floating window pinned to the top-left and sized from WindowInfo, and its status bar is restyled
 * whenever focus returns. When the layout supplies a CheckBox for iv_light, it switches the camera
 * flash between torch and off through openLight and closeLight, which share the camera and
 * parameter fields. onDestroy releases that camera.
 */
package com.obroro.baike.controller.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.obroro.baike.R;
import com.obroro.baike.common.FloatingWindowActivity;
import com.obroro.baike.controller.main.CamelBikeFragment;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;
import com.obroro.gridpasswordview.GridPasswordView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_inputno)
public class InputNoActivity extends FloatingWindowActivity {

    private String logPath = "    InputNoActivity ";
    @ViewById(R.id.pwd_view)
    GridPasswordView mPwdView;
    @ViewById(R.id.btn_sure)
    View mBtnSure;
    @ViewById(R.id.iv_light)
    View mIvLight;
    /**
     * Exact number of characters btn_sure accepts; a 9- or 11-character entry gets the error toast
     * instead of a result.
     */
    private static final int NUM_LENGTH = 10;
    /**
     * Opened lazily by openLight and kept until onDestroy, so closeLight can reuse it; null while
     * the torch has never been turned on.
     */
    private Camera camera;
    private Camera.Parameters parameter;
    
    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this, "#FFFFFF", true);

        // Called once, so the grid's starting visibility state is flipped; a second call would
        // flip it back.
        mPwdView.togglePasswordVisibility();

        // The torch is wired only when the iv_light view is a CheckBox; any other view type leaves
        // the light control without a listener.
        if (mIvLight instanceof CheckBox) {
            CheckBox v = (CheckBox) mIvLight;
            v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        openLight();
                    } else {
                        closeLight();
                    }
                }
            });
        }

        // Gives the input container the same width and height that WindowInfo reports for the
        // window.
        WindowInfo windowInfo = new WindowInfo(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(windowInfo.getWidth(),
                windowInfo.getHeight());
        findViewById(R.id.layout_input).setLayoutParams(params);
    }
    
    /**
     * Lazily creates the inherited windowInfo and, from Lollipop on, adds the status bar height,
     * so a 1800-pixel window with a 60-pixel status bar reports 1860.
     */
    @Override
    protected int getHeight() {
        if (windowInfo == null) {
            windowInfo = new WindowInfo(this);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return windowInfo.getHeight() + StatusUtil.getStatusHeight(this);
        }
        return windowInfo.getHeight();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain rather than once, so the status bar colour is set again
        // each time this window gets focus back.
        if (hasFocus) {
            StatusUtil.statusBarImmersive(this, false, getResources().getColor(R.color.unlock_bg));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // Anchors the decor view to the top-left corner; the edits to lp take effect only once
        // updateViewLayout pushes them to the window manager.
        lp.verticalWeight = 1;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        WindowManager windowManager = getWindowManager();
        windowManager.updateViewLayout(decorView, lp);
    }

    @Click(value = {R.id.btn_sure, R.id.iv_back, R.id.btn_to_login})
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // No action is taken for this button; the click is consumed.
            case R.id.btn_to_login:
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_sure:

                String psd = mPwdView.getPassWord();

                // Accepts only a non-empty entry of exactly NUM_LENGTH characters; anything else
                // falls to the toast and the screen stays open.
                if (!(TextUtils.isEmpty(psd) || psd.length() != NUM_LENGTH)) {

                    // The source extra picks the result. Without it, the number returns under
                    // bikeNo with RESULT_OK. With it, the number returns under url with the result
                    // code REQUEST_BLUETOOTH_LOCK, which the caller must check instead of
                    // RESULT_OK.
                    String source = getIntent().getStringExtra("source");
                    if (TextUtils.isEmpty(source)) {
                        setResult(RESULT_OK, new Intent().putExtra("bikeNo", psd));
                        finish();
                    } else {

                        Intent data  = new Intent();
                        data.putExtra("url", psd);
                        setResult(CamelBikeFragment.REQUEST_BLUETOOTH_LOCK, data);
                        finish();
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("bikeNo", psd);
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    toast("请输入正确的单车编号");
                }

                break;
            default:
                break;
        }
    }

    /**
     * 打开手电
     */
    private void openLight() {
        // Exceptions are caught and dropped without telling the user, so the checkbox can show on
        // while the torch stays dark.
        try {
            // reuse the already opened camera, opening it twice fails
            if (camera == null) {
                camera = Camera.open();
            }
            camera.startPreview();
             parameter = camera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameter);
        } catch (Exception e) {
        }
    }

    /**
     * 关闭手电
     */
    private void closeLight() {
        // If openLight never opened a camera, camera is null here and the resulting exception is
        // absorbed by the catch, so unchecking does nothing; the camera itself stays open until
        // onDestroy.
        try {
            parameter = camera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameter);

        } catch (Exception e) {
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera openLight opened is let go, so other apps can open it.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
