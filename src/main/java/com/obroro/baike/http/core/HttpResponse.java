/*
 * Holds a finished request's status code and body text; isSuccessful accepts only 2xx, and
 * bodyJson parses the body with fastjson, turning parse errors into IOException.
 */
package com.obroro.baike.http.core;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

/**
 * 一次网络请求的结果
 */
public class HttpResponse {

    /**
     * 没有网络
     */
    public static final HttpResponse NULL = new HttpResponse(-1, null);
    /**
     * 结果来自本地缓存
     */
    public static final HttpResponse CACHE = new HttpResponse(200, null);

    private final int statusCode;
    private final String body;

    /**
     * @param statusCode HTTP状态码，请求未完成（无网络、连接失败）为 -1
     */
    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean isSuccessful() {
        // So CACHE (200) counts as a success while NULL and failed requests (-1) never do.
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 按json解析body
     */
    public <T> T bodyJson(Class<T> clazz) throws IOException {
        // NULL, CACHE and a reply without a body all yield null here rather than an exception.
        if (body == null) {
            return null;
        }
        try {
            return JSON.parseObject(body, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
