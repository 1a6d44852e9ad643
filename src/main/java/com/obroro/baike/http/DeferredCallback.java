/*
 * Adapts an ApiCallback to a jdeferred promise. Each result is wrapped with its response in a
 * DeferredModel. It resolves the deferred when the request succeeded and the model's code equals
 * Config.API_CODE_OK, and rejects it otherwise.
 */
package com.obroro.baike.http;

import com.obroro.baike.Config;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

/**
 * 回调函数封装为promises
 */
public class DeferredCallback<T extends BaseDTOModel> extends ApiCallback<T> {
    private Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> deferred;

    public DeferredCallback(Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> deferred) {
        this.deferred = deferred;
    }

    /**
     * Creates its own DeferredObject and hands it to the builder first, so done/fail handlers can
     * be attached before any result arrives.
     */
    public DeferredCallback(DeferredBuilder<T> builder) {
        deferred = new DeferredObject<>();
        builder.build(deferred);
    }

    public static class DeferredModel<T> {
        public HttpResponse response;
        public T data;

        public DeferredModel(HttpResponse response, T data) {
            this.response = response;
            this.data = data;
        }
    }


    @Override
    public void onApiCallback(HttpResponse response, T t, boolean isDestroyed) {
        super.onApiCallback(response, t, isDestroyed);
    }

    @Override
    protected void onApiCallback(HttpResponse response, T t) {
        // t.code is read only after isSuccessful. This relies on the wrapper replacing any
        // successful response that has no model.
        if (response.isSuccessful() && Config.API_CODE_OK.equals(t.code)) {
            deferred.resolve(new DeferredModel<>(response, t));
        } else {
            deferred.reject(new DeferredModel<>(response, t));
        }
    }

    public interface DeferredBuilder<T> {
        void build(Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> out);
    }
}
