/*
 * Sets the gaps around items in a grid: the first row gets the top gap, the last row gets the
 * bottom gap, other rows get columnSpace below them, and every item gets the left gap. The setters
 * return the decoration so calls can be chained, and getItemOffsets reads their values on each
 * layout pass.
 */
package com.obroro.baike.creditCard.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces a grid of spanCount columns. spanCount must be above 0, or the modulo and division
 * below throw.
 */
public class CardListDecoration extends RecyclerView.ItemDecoration {
    final String TAG = CardListDecoration.class.getSimpleName();
    private int spanCount;
    private int top;
    private int bottom;
    private int left;
    private int columnSpace;

    public CardListDecoration(int spanCount) {
        this.spanCount = spanCount;
    }

    public CardListDecoration setLeft(int left) {
        this.left = left;
        return this;
    }

    public CardListDecoration setTop(int top) {
        this.top = top;
        return this;
    }

    public CardListDecoration setBottom(int bottom) {
        this.bottom = bottom;
        return this;
    }

    public CardListDecoration setColumnSpace(int columnSpace) {
        this.columnSpace = columnSpace;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Counts the adapter's items rather than the visible children, so the last row is the last
        // row of the whole list. An adapter must be set.
        int childCount = parent.getAdapter().getItemCount();//总条数
        int childAdapterPosition = parent.getChildAdapterPosition(view);//子view条目下标

        setColumn(childAdapterPosition, outRect, childCount);
        // The left gap is the same for every column, and right stays at the 0 set by super.
        outRect.left=left;
    }



    /**
     * 最右侧一列
     */
    private boolean isRight(int index) {
        // With spanCount 3, indices 2, 5 and 8 are in the rightmost column.
        return index % spanCount == spanCount - 1;
    }

    /**
     * 最左侧一列
     */
    private boolean isLeft(int index) {
        if (index == 0){
            return true;
        }

        if(index < spanCount){
            return false;
        }
        return  index % spanCount == 0;
    }

    private void setColumn(int i, Rect outRect, int childCount) {
        // Rows below the first keep the top of 0 set by super.
        if (i < spanCount) {//第一行
            outRect.top = this.top;
        }

        if (isLastLine(childCount, i)) {
            outRect.bottom = this.bottom;
        } else {
            outRect.bottom = this.columnSpace;
        }
    }

    /**
     * 判断是否是最后一行
     *
     * @param i          第i个
     */
    private boolean isLastLine(int childCount, int i) {
        if (childCount < spanCount) {
            return true;
        }
        // With 7 items in 3 columns, lastRow is 6 / 3 = 2, so item 6 gets the bottom gap and item
        // 5 gets columnSpace.
        int lastRow = (childCount - 1) / spanCount;//最后一行的下标
        int row = i / spanCount;

        return row == lastRow;
    }
}
