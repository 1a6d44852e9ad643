/*
 * Shows a non-cancellable loading card with a spinner and optional text, built in code. The text
 * may change before or after the view exists: the message is stored, and showMessage applies it
 * once the TextView has been created. show() opens the dialog only over a live activity.
 */
package com.obroro.baike.controller.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obroro.baike.R;

/**
 * @description: 加载中弹窗 — a spinner with a line of text under it, on a dark rounded card.
 * It cannot be cancelled by the user unless setCancelable(true) is called.
 */
public class CustomAlertDialog extends Dialog {

    private final Context context;
    /**
     * Holds the latest text even before onCreate, so text set early is shown once the view is
     * built.
     */
    private String message;
    /**
     * Null until onCreate runs, which happens on the first show().
     */
    private TextView mTvMessage;

    public CustomAlertDialog(Context context, String message) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.message = message;
        setCancelable(false);
        // Together with setCancelable(false), neither Back nor a tap outside closes the dialog;
        // the owner must dismiss it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = dp(20);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth(dp(120));
        GradientDrawable background = new GradientDrawable();
        // Black at alpha 0xCC, so the card is mostly opaque and the screen shows dimly through it.
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(8));
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

        mTvMessage = new TextView(getContext());
        mTvMessage.setTextColor(Color.WHITE);
        mTvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTvMessage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12);
        layout.addView(mTvMessage, textParams);
        setContentView(layout);
        // Applies any message stored before the view existed.
        showMessage();
    }

    /**
     * Replaces the text; an open dialog shows the new text at once.
     */
    public void setDialogShowMessage(Context context, String message) {
        // The context argument is not used; only the new text is kept.
        this.message = message;
        showMessage();
    }

    private void showMessage() {
        // Before onCreate, the text is only stored and applied later.
        if (mTvMessage == null) {
            return;
        }
        mTvMessage.setText(message);
        // With an empty message, only the spinner is shown.
        mTvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Skipped unless the context is a live activity: a dialog needs an activity's window (a
     * service's request delegate may ask for one), and a finishing or destroyed activity has none.
     */
    @Override
    public void show() {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        super.show();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
