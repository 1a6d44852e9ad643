package com.obroro.baike.common.recyclerview;

import android.content.Context;

/**
 * Specialises DividerItemDecoration by reporting a fixed divider height and width of 1.
 */
public class DividerLineItemDecoration extends DividerItemDecoration {
    public DividerLineItemDecoration(Context context) {
        super(context);
    }

    @Override
    protected int getItemHeight() {
        return 1;
    }

    @Override
    protected int getItemWidth() {
        return 1;
    }
}
