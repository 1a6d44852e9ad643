/*
 * Plain holder of the four paging numbers of a list reply. The coupon and route replies embed it
 * directly, and the payment history embeds it through a subclass.
 */
package com.obroro.baike.model;

/**
 * Paging state of a list reply.
 */
public class Page {
    /**
     * All four are primitive ints, so an absent Page field reads as 0, e.g. totalPage 0 for a list
     * that was never filled.
     */
    private int pageIndex;
    private int totalPage;
    private int totalCount;
    private int pageSize;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
