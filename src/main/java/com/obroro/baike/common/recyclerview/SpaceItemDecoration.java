/*
 * Gives every grid item the same inset on all four sides.
 */
package com.obroro.baike.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格条目四周留出间距，相邻条目之间为 space
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Two neighbours each add half, so space 10 gives a 10px gap between items and 5px at the
        // outer edges; an odd 11 halves to 5, giving 10.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
