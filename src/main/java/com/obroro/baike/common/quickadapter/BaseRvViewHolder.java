/*
 * Extends the quick-adapter library's view holder with three chainable setters that look up an
 * ImageView by id and pass a URL to ImageLoaderManager; they differ only in which loader method
 * they call.
 */
package com.obroro.baike.common.quickadapter;

import android.view.View;
import android.widget.ImageView;

import com.obroro.baike.util.ImageLoaderManager;

public class BaseRvViewHolder extends com.chad.library.adapter.base.BaseViewHolder {
    public BaseRvViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Each setter returns this so calls can be chained, and the view found under viewId is
     * assigned to an ImageView, so it must be one.
     */
    public BaseRvViewHolder setBigImageURL(int viewId, String imageUrl) {
        ImageView view = getView(viewId);
        ImageLoaderManager.setLoadBigImg(imageUrl, view);
        return this;
    }

    public BaseRvViewHolder setImageURL(int viewId, String imageUrl) {
        ImageView view = getView(viewId);
        ImageLoaderManager.setLoadPhoto(imageUrl, view);
        return this;
    }

    public BaseRvViewHolder setHeaderImageURL(int viewId, String imageUrl) {
        ImageView view = getView(viewId);
        ImageLoaderManager.setLoadHeader(imageUrl, view);
        return this;
    }
}
