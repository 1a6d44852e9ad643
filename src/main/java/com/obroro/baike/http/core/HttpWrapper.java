/*
 * Runs GET and JSON POST requests asynchronously on one shared OkHttpClient, reads each reply into
 * an HttpResponse on OkHttp's thread, then posts it to the main looper for the HttpCallback; the
 * returned HttpCancel wraps the Call.
 */
package com.obroro.baike.http.core;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.obroro.baike.http.HttpRequestParams;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用OkHttp发起请求，结果在主线程交给 {@link HttpCallback}
 */
public class HttpWrapper {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static HttpCancel get(String url, HttpCallback callback) {
        return enqueue(CallerMaker.makeGet(client, url), callback);
    }

    public static HttpCancel post(String url, HttpRequestParams params, HttpCallback callback) {
        // A null params object is sent as the empty JSON object "{}" rather than with no body.
        String json = params == null ? "{}" : JSON.toJSONString(params);
        return enqueue(CallerMaker.make(client, JSON_TYPE, url, json), callback);
    }

    private static HttpCancel enqueue(final Call call, final HttpCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Connection failures reach the callback with status -1 and no body, the same
                // shape as HttpResponse.NULL.
                deliver(c, callback, new HttpResponse(-1, null));
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body = null;
                ResponseBody responseBody = response.body();
                // The body is read into a string because it can be consumed only once; finally
                // closes the response even when the read fails.
                try {
                    if (responseBody != null) {
                        body = responseBody.string();
                    }
                } catch (IOException e) {
                    deliver(c, callback, new HttpResponse(-1, null));
                    // Returning stops the read failure from also being delivered as a normal reply
                    // below.
                    return;
                } finally {
                    response.close();
                }
                deliver(c, callback, new HttpResponse(response.code(), body));
            }
        });
        return new HttpCancel() {
            @Override
            public void cancel() {
                call.cancel();
            }

            @Override
            public boolean isExecuted() {
                return call.isExecuted();
            }

            @Override
            public boolean isCanceled() {
                return call.isCanceled();
            }
        };
    }

    // 已取消的请求不再回调
    private static void deliver(final Call call, final HttpCallback callback, final HttpResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread when the posted task executes, so a cancel
                // made after the network finished but before delivery still silences the callback.
                if (!call.isCanceled()) {
                    callback.onCallback(response);
                }
            }
        });
    }
}
