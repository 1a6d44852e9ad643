/*
 * Shows a share dialog with four icon buttons in the custom_dialog style. Pressing any of them
 * closes the dialog and hands the pressed view to the caller's OnClickDialogListener, which tells
 * the share targets apart by view id. show() does nothing when the context is a destroyed
 * activity, and for a Service context it switches the window to a system alert type first.
 */
package com.obroro.baike.controller.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obroro.baike.R;

/**
 * @description: 分享弹窗
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private LinearLayout mLayUnlock, mLayPark, mLayTrouble, mLayMore;
    /**
     * Must be non-null, because onClick calls it on every press.
     */
    private OnClickDialogListener onClickDialogListener;

    public ShareDialog(Context context, OnClickDialogListener onClickDialogListener) {
        super(context, R.style.custom_dialog);
        this.onClickDialogListener = onClickDialogListener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_popup_window);
        initView();
    }

    private void initView() {
        // Only these four views get this dialog as their listener, so onClick never sees another
        // id.
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_pengyou).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_qq_zone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case dismisses before calling back, so the dialog is already closing while the
        // listener handles the share.
        switch (v.getId()) {
            case R.id.iv_pengyou:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq_zone:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_weixin:
                dismiss();
                onClickDialogListener.back(v);
                break;
        }
    }

    @Override
    public void show() {
        // Showing on a destroyed activity's window would fail, so show() returns quietly instead.
        if (context instanceof Activity) {
            if (((Activity) context).isDestroyed()) return;
        }
        if (context instanceof FragmentActivity) {
            if (((FragmentActivity) context).isDestroyed()) return;
        }
        // A Service has no activity window, so the alert window type lets the dialog attach as a
        // system window.
        if (context instanceof Service) {
            // 非Activity上下文时使用系统弹窗类型
            Window window = getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        super.show();
    }

    public interface OnClickDialogListener {
        void back(View v);
    }
}
