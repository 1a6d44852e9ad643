/*
 * Builds an alert with only a positive OK button. The button has no listener, so pressing it only
 * closes the dialog.
 */
package com.obroro.baike.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 只有一个确定按钮的提示框
 */
public class PromptDialog {

    private final AlertDialog.Builder builder;

    public PromptDialog(Context context) {
        builder = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, null);
    }

    public PromptDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public void show() {
        // Each call creates and shows a new dialog from the same builder.
        builder.show();
    }
}
