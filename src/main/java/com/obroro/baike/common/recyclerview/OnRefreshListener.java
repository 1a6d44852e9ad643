package com.obroro.baike.common.recyclerview;

/**
 * Single-method callback signalling that a list refresh was requested.
 */
public interface OnRefreshListener {
    void onRefresh();
}
