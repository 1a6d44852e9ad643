/*
 * Builds the claimed-gift card entirely in code: a red rounded panel with a title, the amount in
 * large bold gold text, a note and a gold confirm button. The dialog cannot be cancelled, so the
 * only way out is the confirm button. That button hands CLOSE to the listener, and the listener
 * must dismiss the dialog itself. show() refuses to open over an activity that is going away.
 */
package com.obroro.baike.controller.lock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.R;

/**
 * @description: 红包金额弹窗 — shown after a ride red packet was claimed: the amount and a
 * confirm button. The button reports CLOSE to the listener, which decides whether to dismiss.
 */
public class GiftDialog extends Dialog implements View.OnClickListener {

    /** Type passed to the listener when the confirm button is pressed. */
    public static final int CLOSE = 2;

    /**
     * ARGB colours with full alpha: red for the card and the button text, gold for the texts and
     * the button.
     */
    private static final int GIFT_RED = 0xFFE53935;
    private static final int GIFT_GOLD = 0xFFFFE082;

    /**
     * Kept apart from getContext() so show() can check whether the original context is an
     * activity.
     */
    private final Context context;
    private final String gift;
    private final OnCustomDialogListener customDialogListener;

    /**
     * gift is the amount in yuan as the server sent it, e.g. "1.50".
     */
    public GiftDialog(Context context, String gift, OnCustomDialogListener customDialogListener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.gift = gift;
        this.customDialogListener = customDialogListener;
        // Back and outside taps are ignored, leaving the confirm button as the only exit.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(24), dp(32), dp(24), dp(24));
        layout.setMinimumWidth(dp(260));
        GradientDrawable background = new GradientDrawable();
        background.setColor(GIFT_RED);
        background.setCornerRadius(dp(12));
        layout.setBackground(background);

        TextView title = text(getContext().getString(R.string.gift_dialog_title), 18);
        layout.addView(title);

        // The amount is put into the string's format argument; a null gift becomes an empty string
        // rather than "null".
        TextView amount = text(getContext().getString(R.string.gift_dialog_amount, gift == null ? "" : gift), 36);
        amount.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams amountParams = wrap();
        amountParams.topMargin = dp(20);
        layout.addView(amount, amountParams);

        TextView note = text(getContext().getString(R.string.gift_dialog_note), 13);
        LinearLayout.LayoutParams noteParams = wrap();
        noteParams.topMargin = dp(10);
        layout.addView(note, noteParams);

        Button confirm = new Button(getContext());
        confirm.setText(R.string.gift_dialog_confirm);
        confirm.setTextColor(GIFT_RED);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(GIFT_GOLD);
        buttonBackground.setCornerRadius(dp(20));
        confirm.setBackground(buttonBackground);
        confirm.setOnClickListener(this);
        // A fixed 160 x 40 dp button, converted to pixels for the current screen density.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(160), dp(40));
        buttonParams.topMargin = dp(28);
        layout.addView(confirm, buttonParams);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // The dialog does not dismiss itself; without a listener, the button does nothing and the
        // dialog stays open.
        if (customDialogListener != null) {
            customDialogListener.back(CLOSE);
        }
    }

    /**
     * Skipped when the activity is finishing or destroyed.
     */
    @Override
    public void show() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A dialog on the window of a finishing or destroyed activity would fail to attach, so
            // it is not shown at all.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        super.show();
    }

    private TextView text(String content, int sp) {
        TextView view = new TextView(getContext());
        view.setText(content);
        view.setTextColor(GIFT_GOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels and truncates: 24 dp at density 2.75 is 66.0, giving 66.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    public interface OnCustomDialogListener {
        /**
         * type is CLOSE (2) for the confirm button.
         */
        void back(int type);
    }
}
