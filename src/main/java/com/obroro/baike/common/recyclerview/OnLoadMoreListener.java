package com.obroro.baike.common.recyclerview;

/**
 * Single-method callback for requesting the next page of a list.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
