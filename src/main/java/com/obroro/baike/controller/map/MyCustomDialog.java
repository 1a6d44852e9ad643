/*
 * Shows a prompt dialog with a title, a message and one or two buttons labelled from a string
 * array, inflating either a default layout or one that is passed in. Constructors only store their
 * arguments; views are looked up and filled in onCreate, so what is set before the dialog is first
 * shown, spannableString included, is what it displays. Either button reports the clicked view to
 * the listener and then dismisses the dialog, while the back key does nothing. show() skips a
 * destroyed activity and, from a service context, turns the window into a system alert.
 */
package com.obroro.baike.controller.map;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.baike.R;

/**
 * 自定义提示弹框
 */

public class MyCustomDialog extends Dialog implements View.OnClickListener {

    /** 弹框加载的 layout */
    private int layout_resource;

    /**
     * Distinct bit values: CONFIRMD is 1 and CANCEL is 2.
     */
    public final static int CONFIRMD = 1;
    public final static int CANCEL = CONFIRMD << 1;

    /** 消息标题 内容 */
    private String title;
    private  String content;

    private TextView mTvTitle;
    private TextView mContentTx;
    private View mBtnCancel;
    private View mBtnConfirm;

    private Context context;

    /**
     * Button labels: with two or more, index 0 labels cancel and index 1 labels confirm; with one,
     * it labels the only button, confirm.
     */
    private String[] button;

    /** 点击的 回调函数 */
    private OnCustomDialogListener customDialogListener;

    /**
     * When non-null, this is shown as the message instead of content; it must be set before the
     * dialog is created, because only initView reads it.
     */
    public SpannableString spannableString;

    public MyCustomDialog(Context context, String[] button, String title, String content, OnCustomDialogListener customDialogListener) {
        super(context, R.style.custom_dialog_no_exist);
        initDialog(context, button, title, content, customDialogListener, -1);
    }

    public MyCustomDialog(Context context, String[] button, String title, String content, OnCustomDialogListener customDialogListener, int layout_resource) {
        super(context, R.style.custom_dialog_no_exist);
        initDialog(context, button, title, content, customDialogListener, layout_resource);
    }

    //默认按钮为 取消 与 确认
    public MyCustomDialog(Context context, String title, String content, OnCustomDialogListener customDialogListener){
        super(context, R.style.custom_dialog_no_exist);
        Resources resources = context.getResources();
        // Default labels in the order initView expects: cancel first, confirm second.
        String[] button = new String[]{resources.getString(R.string.dialog_cancel),resources.getString(R.string.dialog_confirm)};

        initDialog(context, button, title, content, customDialogListener, -1);
    }
    private void initDialog(Context context, String[] button, String title, String content, OnCustomDialogListener customDialogListener, int layout_resource){
        this.layout_resource = layout_resource;
        this.customDialogListener = customDialogListener;
        this.button = button;
        this.content = content;
        this.title = title;
        this.context = context;
        this.spannableString = null;
    }

    /**
     * No label array is taken here, so button stays null and initView leaves both buttons as the
     * layout defines them.
     */
    public MyCustomDialog(Context context, String title, String content, OnCustomDialogListener customDialogListener, int layout_resource) {
        super(context, R.style.custom_dialog_no_exist);
        this.layout_resource = layout_resource;
        this.customDialogListener = customDialogListener;
        this.button = button;
        this.content = content;
        this.title = title;
        this.context = context;
        this.spannableString = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no custom layout was given, so clear_dialog is used.
        if (layout_resource == -1) {
            setContentView(R.layout.clear_dialog);
        } else {
            setContentView(layout_resource);
        }
        initView();
    }

    private void initView(){
        mTvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        mContentTx = (TextView)findViewById(R.id.content_tx);
        mBtnCancel = findViewById(R.id.btn_canceld);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirmd);
        // A custom layout must contain all four ids, and btn_confirmd must also be a Button
        // because of the cast above, or creation fails.
        if(mTvTitle == null || mContentTx == null || mBtnCancel == null || mBtnConfirm == null ){
            throw  new RuntimeException("my custom dialog not set right id");
        }
        mTvTitle.setText(title);

        if(spannableString !=null){
            mContentTx.setText(spannableString);
        }else{
            mContentTx.setText(content);
        }
        // Two or more labels show both buttons, and entries past index 1 are ignored; a null or
        // empty array leaves visibility as the layout sets it.
        if(button != null && button.length > 1){
            mBtnConfirm.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.VISIBLE);
            if(mBtnCancel instanceof  Button) {
                ((Button) mBtnCancel).setText(button[0]);
            }
            if(mBtnConfirm instanceof  Button) {
                ((Button) mBtnConfirm).setText(button[1]);
            }
        }

        // With a single label, the cancel button is hidden and the label goes on the confirm
        // button.
        if(button != null && button.length == 1){
            mBtnConfirm.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.GONE);
            if(mBtnConfirm instanceof  Button) {
                ((Button) mBtnConfirm).setText(button[0]);
            }
        }
        // Both buttons share onClick, which tells them apart by view id.
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both cases call the listener with the clicked view and then dismiss the dialog; the
        // listener must be non-null and can tell confirm from cancel through v.getId().
        switch (v.getId()){
            case R.id.btn_canceld:
                customDialogListener.back(v);
                    this.dismiss();
                break;
            case R.id.btn_confirmd:

                customDialogListener.back(v);
                this.dismiss();
                break;
        }
    }

    /**
     * Empty override: the back key does not close the dialog, so a button press is the only way
     * out.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void show() {
        // A destroyed activity context returns without showing anything.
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
        // A service has no activity window, so the dialog becomes a system alert window, which
        // needs the overlay permission.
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
    public interface OnCustomDialogListener{
        /**
         * Receives the clicked button view; the dialog is dismissed right after this call.
         */
        public  abstract void back(View v);
    }
}
