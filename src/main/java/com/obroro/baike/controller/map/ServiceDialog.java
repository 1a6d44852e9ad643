/*
 * Shows a service menu with four rows from the service_popup_window layout. Tapping any row first
 * dismisses the dialog and then passes the tapped view to the listener, which tells the rows apart
 * by id. show() skips a destroyed activity and, from a service context, turns the window into a
 * system alert.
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
 * 服务列表弹框
 */
public class ServiceDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * Must be non-null, because every row tap calls it.
     */
    private OnClickDialogListener onClickDialogListener;

    private LinearLayout mLayUnlock;
    private LinearLayout mLayTrouble;
    private LinearLayout mLayPark;
    private LinearLayout mLayMore;


    public ServiceDialog(Context context, OnClickDialogListener onClickDialogListener) {
        super(context, R.style.custom_dialog);
        this.onClickDialogListener = onClickDialogListener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_popup_window);
        initView();
    }

    private void initView(){
        // The layout must contain all four ids as LinearLayouts, since the casts and the listener
        // calls below depend on them.
        mLayUnlock = (LinearLayout) findViewById(R.id.layout_unlocking);
        mLayTrouble = (LinearLayout)findViewById(R.id.layout_trouble);
        mLayPark = (LinearLayout)findViewById(R.id.layout_illegally_park);
        mLayMore = (LinearLayout)findViewById(R.id.layout_more);

        mLayUnlock.setOnClickListener(this);
        mLayTrouble.setOnClickListener(this);
        mLayPark.setOnClickListener(this);
        mLayMore.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // All four cases act the same: dismiss first, then call back, so the dialog is already
        // closing when the listener runs, the reverse of MyCustomDialog's order.
        switch (v.getId()){

            case R.id.layout_unlocking:
                this.dismiss();
                onClickDialogListener.back(v);
                break;

            case R.id.layout_trouble:
                this.dismiss();
                onClickDialogListener.back(v);
                break;

            case R.id.layout_illegally_park:
                this.dismiss();
                onClickDialogListener.back(v);
                break;

            case R.id.layout_more:
                this.dismiss();
                onClickDialogListener.back(v);
                break;

                // Other ids are ignored.
                default:
                    break;
        }
    }

    @Override
    public void show() {
        // Returns without showing when the activity context is destroyed.
        if (context instanceof Activity) {
            if (((Activity) context).isDestroyed()) {
                return;
            }
        }
        if (context instanceof FragmentActivity) {
            if (((FragmentActivity) context).isDestroyed()) {
                return;
            }
        }
        // A service has no activity window, so the dialog becomes a system alert, which needs the
        // overlay permission.
        if (context instanceof Service) {
            Window window = getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        super.show();
    }
    /**
     * 自定义点击事件
     * */
    public interface OnClickDialogListener {
        /**
         * Receives the tapped row; use getId() to tell which one it is.
         */
        public  abstract void back(View v);
    }
}
