/*
 * Spaces and paints list dividers with the theme's listDivider drawable. getItemOffsets reserves
 * room after every item, at the right for a horizontal LinearLayoutManager and at the bottom
 * otherwise. onDraw then paints the drawable into that room. Both steps read thickness from
 * getItemWidth/getItemHeight, so a subclass that overrides them changes spacing and drawing
 * together. If the theme has no divider, the thickness is 0 and nothing is drawn.
 */
package com.obroro.baike.common.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 用系统 listDivider 画分割线；横向列表画竖线（宽 getItemWidth），其余画横线（高 getItemHeight）
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        // The TypedArray must be recycled once the drawable is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    protected int getItemHeight() {
        return divider == null ? 0 : divider.getIntrinsicHeight();
    }

    protected int getItemWidth() {
        return divider == null ? 0 : divider.getIntrinsicWidth();
    }

    private boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so a horizontal grid also counts as
        // horizontal here.
        return lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isHorizontal(parent)) {
            // The last item gets the same trailing gap as the others.
            outRect.set(0, 0, getItemWidth(), 0);
        } else {
            outRect.set(0, 0, 0, getItemHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean horizontal = isHorizontal(parent);
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (horizontal) {
                // The margin is added so the divider starts beyond the item's own margin, inside
                // the gap reserved above.
                int left = child.getRight() + params.rightMargin;
                // The line runs the full padded height of the list, so a 10px-tall divider
                // drawable is stretched to that height.
                divider.setBounds(left, parent.getPaddingTop(), left + getItemWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                // Full padded width; with a 2px intrinsic height the bounds are top to top + 2.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + getItemHeight());
            }
            divider.draw(c);
        }
    }
}
