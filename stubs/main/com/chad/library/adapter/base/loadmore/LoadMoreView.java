// Stand-in for BaseRecyclerViewAdapterHelper's com.chad.library.adapter.base.loadmore.LoadMoreView
// (not served): the row shown under a list while more is loading, failed, or ended. A subclass
// names its layout and the three parts in it; convert shows the part for the adapter's state.
package com.chad.library.adapter.base.loadmore;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    public abstract int getLayoutId();

    protected abstract int getLoadingViewId();

    protected abstract int getLoadFailViewId();

    protected abstract int getLoadEndViewId();

    public void convert(BaseViewHolder holder, int status) {
        // STATUS_DEFAULT shows the loading part here, the same as STATUS_LOADING; BRVAH's
        // LoadMoreView hides all three parts for the default status.
        boolean loading = status == STATUS_DEFAULT || status == STATUS_LOADING;
        show(holder, getLoadingViewId(), loading);
        show(holder, getLoadFailViewId(), status == STATUS_FAIL);
        show(holder, getLoadEndViewId(), status == STATUS_END);
    }

    private static void show(BaseViewHolder holder, int id, boolean visible) {
        View view = holder.getView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
