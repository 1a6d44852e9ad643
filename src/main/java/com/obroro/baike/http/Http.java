/*
 * Static entry points that build request URLs, sign parameters and send requests through
 * HttpWrapper, with every result passing through ApiHttpCallbackWarpper. get and post check
 * connectivity, show the delegate's dialog and start the call, or report HttpResponse.NULL at once
 * when offline. cacheApi adds a key-value cache on top: it may first look up a stored result on a
 * background executor, and mCacheApi stores successful results after they are delivered. Cache
 * keys are built from method, onlyKey and api only, so request parameters never form part of them.
 */
package com.obroro.baike.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obroro.baike.App;
import com.obroro.baike.Config;
import com.obroro.baike.data.DataSaveManager;
import com.obroro.baike.http.core.HttpCancel;
import com.obroro.baike.http.core.HttpCannerWrapper;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.http.core.HttpWrapper;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.MD5;
import com.obroro.baike.util.NetUtil;

public abstract class Http {

    private static String logPath = " " + Http.class.getSimpleName() + "    ";

    /**
     * GET sends every parameter in the query string built by getUrl.
     */
    public static <T> HttpCancel get(Context context, String api, HttpRequestParams params, HttpUIDelegate delegate,
                                     String message, boolean isNeedCheck, Class<T> clazz, ApiCallback<T> callback) {
        ApiHttpCallbackWarpper<T> wrapper = new ApiHttpCallbackWarpper<>(clazz, context, delegate, message, callback);
        if (NetUtil.isNetConnected(context)) {
            if (delegate != null && !TextUtils.isEmpty(message)) {
                delegate.showDialog(message);
            }
            return HttpWrapper.get(getUrl(api, params, isNeedCheck), wrapper);
        } else {
            // When offline the result still goes through the wrapper with HttpResponse.NULL, so
            // the callback and delegate run, but null is returned instead of a canceller and
            // callers must allow for it.
            wrapper.onCallback(HttpResponse.NULL);
            return null;
        }
    }

    /**
     * @param api 	PHP的s参数
     * @param params 	PHP参数
     * @param delegate 		用于显示进度条等，可参考 {@link DefaultHttpUIDelegate}
     * @param message	提示信息，如果不为空，会在请求中显示delegate中显示进度条，请求完成时会关闭delegate的进度条
     * @param isNeedCheck 	是否需要用登录用户的token生成hmac
     * @param clazz			返回json数据的类型class
     * @param callback		回调接口
     * @return 		可以用此取消本次请求
     */
    public static final <T> HttpCancel post(Context context, String api, HttpRequestParams params, HttpUIDelegate delegate,
                                            String message, boolean isNeedCheck, Class<T> clazz, ApiCallback<T> callback) {
        ApiHttpCallbackWarpper<T> wrapper = new ApiHttpCallbackWarpper<>(clazz, context, delegate, message, callback);
        if (NetUtil.isNetConnected(context)) {
            if (delegate != null && !TextUtils.isEmpty(message)) {
                delegate.showDialog(message);
            }
            if (isNeedCheck) {
                // The hmac is put into params itself, so it is sent in the body and the caller's
                // map is changed too.
                String token = getParamHmac(params);
                if (token != null) {
                    params.put("hmac", token);
                }
            }
            return HttpWrapper.post(postUrl(api), params, wrapper);
        } else {
            wrapper.onCallback(HttpResponse.NULL);
            return null;
        }
    }

    public static final <T> HttpCancel cacheApi(final Context context, final boolean post, final String api, final HttpRequestParams params, final HttpUIDelegate delegate,
                                                final String message, final boolean isNeedHmac, final boolean doLocalCache, final boolean acceptCache, final String onlyKey,
                                                final Class<T> clazz, final long cacheTimeOut, final ApiCallback<T> callback) {
        // acceptCache reads a stored result first, doLocalCache stores successful results, onlyKey
        // separates entries for the same api, and cacheTimeOut is passed to the store's lookup.
        if (acceptCache) {
            final HttpCannerWrapper canner = new HttpCannerWrapper();
            // The lookup runs off the calling thread, so any real request is attached to this
            // canceller later through setWarpper, after the canceller has already been returned.
            App.getBackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The key is "p" or "g", then onlyKey if present, then api; for a post with
                    // onlyKey "u1" and api "a.b" it is "pu1a.b".
                    String key;
                    if (post) {
                        key = "p";
                    } else {
                        key = "g";
                    }
                    if (onlyKey != null) {
                        key += onlyKey + api;
                    } else {
                        key += api;
                    }
                    T hitData = DataSaveManager.MANAGER.get(key, 2, cacheTimeOut, clazz);
                    // On a hit the callback gets HttpResponse.CACHE, still posted on the handler,
                    // and no request is made.
                    if (hitData != null) {
                        ApiHttpCallbackWarpper<T> wrapperCache = new ApiHttpCallbackWarpper<>(clazz, context, delegate, message, callback);
                        wrapperCache.callApiCallBack(HttpResponse.CACHE, hitData);
                    } else if (doLocalCache) {
                        canner.setWarpper(mCacheApi(context, post, api, params, delegate, message, isNeedHmac, onlyKey, clazz, callback));
                    } else {
                        if (post) {
                            canner.setWarpper(post(context, api, params, delegate, message, isNeedHmac, clazz, callback));
                        } else {
                            canner.setWarpper(get(context, api, params, delegate, message, isNeedHmac, clazz, callback));
                        }
                    }
                }
            });
            return canner;
        } else {
            // Without acceptCache everything runs on the calling thread and the real canceller is
            // returned directly.
            if (doLocalCache) {
                return mCacheApi(context, post, api, params, delegate, message, isNeedHmac, onlyKey, clazz, callback);
            } else {
                if (post) {
                    return post(context, api, params, delegate, message, isNeedHmac, clazz, callback);
                } else {
                    return get(context, api, params, delegate, message, isNeedHmac, clazz, callback);
                }
            }
        }
    }

    private static <T> HttpCancel mCacheApi(final Context context, final boolean post, final String api, final HttpRequestParams params, final HttpUIDelegate delegate,
                                            final String message, final boolean isNeedHmac, final String onlyKey,
                                            final Class<T> clazz, final ApiCallback<T> callback) {
        ApiCallback<T> wrap = new ApiCallback<T>() {
            @Override
            public void onApiCallback(HttpResponse response, final T data, boolean destroyed) {
                // The caller is notified first. Saving happens afterwards on the background
                // executor, and only for BaseDTOModel results whose code is Config.API_CODE_OK, so
                // error payloads are not cached.
                callback.onApiCallback(response, data, destroyed);
                if (response.isSuccessful()) {
                    if (data instanceof BaseDTOModel) {
                        if (Config.API_CODE_OK.equals(((BaseDTOModel) data).code)) { // code Message 都保存了
                            App.getBackExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    String key;
                                    if (post) {
                                        key = "p";
                                    } else {
                                        key = "g";
                                    }
                                    if (onlyKey != null) {
                                        key += onlyKey + api;
                                    } else {
                                        key += api;
                                    }
                                    // The key must be built exactly as in cacheApi, or stored
                                    // entries are never hit.
                                    DataSaveManager.MANAGER.put(key, data, 2);
                                }
                            });
                        }
                    }
                }
            }
        };
        if (post) {
            return post(context, api, params, delegate, message, isNeedHmac, clazz, wrap);
        } else {
            return get(context, api, params, delegate, message, isNeedHmac, clazz, wrap);
        }
    }

    private static String postUrl(String api) {
        return "http://api.service.example/" +
                "index.php?s=" + api;
    }

    /**
     * Strings are URI-encoded, numbers are appended as is, and other values go as URI-encoded
     * JSON. Example: {id=5, q="a b"} gives "...s=api&id=5&q=a%20b", because each pair ends with
     * '&' and the last character is then removed. With empty params it is the '&' after api that
     * gets removed.
     */
    private static String getUrl(String api, HttpRequestParams params, boolean isNeedCheck) {
        StringBuilder sb = new StringBuilder("http://api.service.example/");
        sb.append("index.php?s=");
        sb.append(api);
        sb.append("&");
        for (String key : params.keySet()) {
            sb.append(key);
            sb.append("=");
            Object object = params.get(key);
            if (object instanceof String) {
                sb.append(Uri.encode(params.get(key).toString()));
            } else if (object instanceof Number) {
                sb.append(params.get(key).toString());
            } else {
                sb.append(Uri.encode(JSON.toJSONString(params.get(key))));
            }
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Signs parameters in TreeMap key order, skipping null or empty values and leaving the rest
     * unencoded, as key=value joined by '&'. It then appends '&token=' and the stored access token
     * and returns the uppercased MD5.md5Php of the result. Example: {b=2, a=x} with token t hashes
     * "a=x&b=2&token=t". It returns null when params is null or there is no token.
     */
    protected static String getParamHmac(HttpRequestParams params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return null;
        }
        for (String key : params.keySet()) {
            if (params.get(key) == null || TextUtils.isEmpty(params.get(key).toString())) {
                continue;
            }
            sb.append(key);
            sb.append("=");
            Object object = params.get(key);
            if (object instanceof String) {
                sb.append(params.get(key).toString());
            } else if (object instanceof Number) {
                sb.append(params.get(key).toString());
            } else {
                sb.append(JSON.toJSONString(params.get(key)));
            }
            sb.append("&");
        }
        // Drops the trailing '&'. If every value was skipped, sb stays empty and the signed string
        // starts with "&token=".
        if (!params.isEmpty()) {
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        String token = new UserPreferences(App.self().getApplicationContext()).accessToken().get();
        // Without a stored token, null is returned and post sends the request unsigned.
        if (!TextUtils.isEmpty(token)) {
            sb.append("&token=").append(token);
            String md5 = MD5.md5Php(sb.toString());
            return md5.toUpperCase();
        } else {
            return null;
        }
    }

}
