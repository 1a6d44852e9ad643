/*
 * Binds each URL string to its image cell. An empty string shows the choose placeholder with its
 * image cleared, and any other string is loaded as the cell's image.
 */
package com.obroro.baike.controller.callcenter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.R;
import com.obroro.baike.common.quickadapter.BaseRvViewHolder;

import java.util.List;

public class ImgAdapter extends BaseQuickAdapter<String, BaseRvViewHolder> {

    public ImgAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected BaseRvViewHolder createBaseViewHolder(View view) {
        return new BaseRvViewHolder(view);
    }

    @Override
    protected void convert(BaseRvViewHolder holder, String item) {
        // Clearing the image resource removes a previously loaded picture when a recycled holder
        // is reused for an empty slot.
        if (TextUtils.isEmpty(item)){
            holder.setBackgroundRes(R.id.iv_choose,R.drawable.img_choose).setImageResource(R.id.iv_choose,0);
        }
        else {
            holder.setHeaderImageURL(R.id.iv_choose,item);
        }


    }
}
