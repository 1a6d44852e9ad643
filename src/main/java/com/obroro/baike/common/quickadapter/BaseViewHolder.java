/*
 * A ViewHolder that looks views up by id on each call.
 */
package com.obroro.baike.common.quickadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * 简单的RecyclerView ViewHolder
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
    }

    public BaseViewHolder setText(int viewId, String value) {
        // The cast fails if viewId is not a TextView; this returns the holder so calls can be
        // chained.
        TextView view = (TextView) itemView.findViewById(viewId);
        view.setText(value);
        return this;
    }
}
