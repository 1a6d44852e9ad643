/*
 * The default UI side of a request. It shows one reusable alert dialog while a request with a
 * message runs, hides it when the same message finishes, and toasts an error for failed responses.
 * The Toast lives in a shared Refer, so delegates given the same Refer reuse one toast rather than
 * stacking them. getResultHandler picks the handler results are posted to, preferring one made by
 * the hosting activity.
 */
package com.obroro.baike.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

import com.obroro.baike.App;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.common.BaseFragmentActivity;
import com.obroro.baike.common.BaseHandler;
import com.obroro.baike.controller.map.CustomAlertDialog;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.Refer;

public class DefaultHttpUIDelegate implements HttpUIDelegate {

    Context context;
    ProgressDialog progressDialog;
    String message;
    Refer<Toast> toast;
    BaseHandler mHandler;
    /**
     * Created on the first showDialog and then reused; only its message changes between requests.
     */
    private CustomAlertDialog customAlertDialog;

    public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
        this.context = context;
        this.toast = toast;
    }

    public void setToast(Refer<Toast> toast) {
        this.toast = toast;
    }

    @Override
    public void showDialog(final String message) {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(context, message);
        }
        customAlertDialog.setDialogShowMessage(context, message);
        customAlertDialog.show();
        this.message = message;
    }

    @Override
    public void hideDialog(HttpResponse response, String message) {
        if (customAlertDialog != null) {
            // Dismisses only when the finishing request carries the message last shown: if request
            // A shows "x" and request B then shows "y", A finishing leaves the dialog up and B
            // finishing dismisses it.
            if (this.message != null && this.message.equals(message)) {
                customAlertDialog.dismiss();
                this.message = null;
            }
        }
    }

    @Override
    public void end(HttpResponse response) {
        // Status -1 means no network, which also covers bodies that failed to parse. Statuses of
        // 500 and above are server errors, and anything else is a client error.
        if (!response.isSuccessful()) {
            if (response.getStatusCode() == -1) {
                toastText(R.string.error_not_network);
            } else {
                if (response.getStatusCode() >= 500) {
                    toastText(R.string.error_service);
                } else {
                    Log.i("mTag", "end: error request : " + response.getStatusCode());
                    toastText(R.string.error_client);
                }
            }
        }
    }

    public void toastText(@StringRes int textRes) {
        // An existing toast gets its text changed and is shown again, so rapid errors replace each
        // other instead of queueing.
        if (toast.obj == null) {
            toast.obj = Toast.makeText(context, textRes, Toast.LENGTH_SHORT);
            toast.obj.show();
        } else {
            toast.obj.setText(textRes);
            toast.obj.show();
        }
    }

    @Override
    public BaseHandler getResultHandler() {
        // Computed once and cached. A BaseActivity handler comes first, then a
        // BaseFragmentActivity one, and otherwise the application handler.
        if (mHandler == null) {
            if (context instanceof BaseActivity) {
                mHandler = ((BaseActivity) context).makeHandler(BaseHandler.NULL);
            }
            if (mHandler == null && context instanceof BaseFragmentActivity) {
                mHandler = ((BaseFragmentActivity) context).makeHandler(BaseHandler.NULL);
            }
            if (mHandler == null) {
                mHandler = App.self().getHandler();
            }
        }
        return mHandler;
    }
}
