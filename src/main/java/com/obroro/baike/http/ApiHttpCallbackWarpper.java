/*
 * Turns a raw HTTP response into a typed model and delivers it on a UI-side handler. onCallback
 * parses the body into clazz, then callApiCallBack posts one runnable that handles a session code,
 * calls the ApiCallback with the handler's destroyed flag, and lets the delegate close its dialog
 * and report errors, in that order. The handler is chosen once in the constructor, so delivery,
 * the destroyed check and UI cleanup all follow the same lifecycle.
 */
package com.obroro.baike.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obroro.baike.App;
import com.obroro.baike.common.BaseHandler;
import com.obroro.baike.controller.login.LoginActivity_;
import com.obroro.baike.http.core.HttpCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.EventUtil;

import java.io.IOException;

/**
 * 进行了Result_code 转换
 **/
public class ApiHttpCallbackWarpper<T> implements HttpCallback {

    private static final Object LOG_OUT_PARAM = "LOG_OUT_PARAM";
    private ApiCallback<T> callback;
    private BaseHandler handler;
    private HttpUIDelegate delegate;
    private Class<T> clazz;
    private String message;
    private Context context;


    private String logPath = "    ApiHttpCallbacjWrapper  ";

    ApiHttpCallbackWarpper(Class<T> clazz, Context context, HttpUIDelegate delegate, String message, ApiCallback<T> callback) {
        this.clazz = clazz;
        this.context = context;
        this.delegate = delegate;
        this.message = message;
        // With a delegate, results follow its screen's handler; without one, they go to the
        // application-wide handler.
        this.handler = this.delegate != null ? this.delegate.getResultHandler() : App.self().getHandler();
        this.callback = callback;
    }

    @Override
    public void onCallback(HttpResponse response) {
        T t = null;
        try {
            if (response.isSuccessful()) {
                t = response.bodyJson(clazz);
            }
        } catch (IOException e) {

        }
        // A successful response whose body failed to parse, or parsed to null, is replaced by a
        // status -1 response, so callbacks get a -1 status instead of a success with no model.
        if (response.isSuccessful() && t == null) {
            response = new HttpResponse(-1, null);
        }
        callApiCallBack(response, t);
    }

    void callApiCallBack(final HttpResponse response, final T t) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (t != null && t instanceof BaseDTOModel) {
                    // When the model's code is 10001, stored preferences and cached user entries
                    // are cleared, a logout event is posted and the login screen is started; the
                    // normal callback below still runs afterwards.
                    if ("10001".equals(((BaseDTOModel) t).code)) {
                        ACache aCache = ACache.get(context);
                        new UserPreferences(App.self().getApplicationContext()).clear();
                        aCache.remove("user_info");
                        aCache.remove("refund_type");
                        aCache.remove("MEMBER_LEVEL");
                        try {
                            EventUtil.post(LOG_OUT_PARAM);
                            // Starting an activity from a non-activity context can throw; the
                            // RuntimeException is swallowed so the callback and delegate calls
                            // below still run.
                            context.startActivity(new Intent(context, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                callback.onApiCallback(response, t, handler.isDestroy);
                // UI cleanup is skipped once the handler is destroyed, and the dialog is hidden
                // only when a message was given, matching when Http showed it.
                if (delegate != null && !handler.isDestroy) {
                    if (!TextUtils.isEmpty(message)) {
                        delegate.hideDialog(response, message);
                    }
                    delegate.end(response);
                }
            }
        });
    }
}
