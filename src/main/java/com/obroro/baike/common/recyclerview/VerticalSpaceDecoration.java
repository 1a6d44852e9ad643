/*
 * Reserves a fixed gap below every item of a vertical list, including the last.
 */
package com.obroro.baike.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 纵向列表条目之间的间距
 */
public class VerticalSpaceDecoration extends RecyclerView.ItemDecoration {

    /**
     * In pixels, as RecyclerView offsets are.
     */
    private final int space;

    public VerticalSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, space);
    }
}
