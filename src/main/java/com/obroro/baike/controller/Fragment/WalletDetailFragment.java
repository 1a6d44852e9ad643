/*
 * Shows one of two paged wallet histories in a RecyclerView with pull-to-refresh and load-more:
 * type 0 lists expense records and type 1 lists pay records, set through setType before the view
 * is created. onAttach reads the login token and user id, and no request is sent without both.
 * Each request's callback turns a page into rows through addList, or into an empty view through
 * showNoMsg, and stores the server's page numbers in shared counters. The load-more listener reads
 * those counters to decide whether to ask for the next page. Ending or failing a load-more goes
 * through the handler, which waits until the list is idle and not computing layout.
 */
package com.obroro.baike.controller.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseFragment;
import com.obroro.baike.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.baike.controller.wallet.RefundDetailActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.ExpenseModel;
import com.obroro.baike.model.PayModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

//    钱包明细
public class WalletDetailFragment extends BaseFragment {
    /**
     * Cached, so the inflated layout is reused when the fragment's view is created again.
     */
    private View view=null;
    private UserPreferences userPreferences;
    private String TAG = "mTag WalletDetail ";
    /**
     * 0 selects expense records and 1 pay records; the type also picks the item layout and whether
     * item spacing is added.
     */
    private int type = 0;
    private RecyclerView mRvDetail;
    private  String token = null;
    private String userId = null;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Paging state from the last page with rows. mCurrentPage is the index the server reported,
     * mTotalPage bounds load-more, and mToTalCount > mPageSize decides whether a new adapter
     * starts with load-more on.
     */
    private int mCurrentPage, mTotalPage, mToTalCount, mPageSize;

    private List<Object> dataList = null; //数据展示
    /**
     * Stays null until the first page or empty result arrives; showNoMsg and addList create it,
     * and the handler and callbacks check for null before using it.
     */
    private RefundDetailActivity.RefundDetailAdapter adapter = null;

    /**
     * Created on the first request, with the context passed to that request.
     */
    private ApiHelper apiHelper = null;

    /**
     * what 0 marks a load-more failed (a tap on the footer asks again), and what 1 ends it and
     * disables further loading; both let pull-to-refresh work again while rows are shown. Ending
     * is only done while the list is idle and not computing layout. Otherwise it retries every
     * 1000 ms until it is.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (adapter != null) {
                        if (mRvDetail.getScrollState() == mRvDetail.SCROLL_STATE_IDLE &&
                                !mRvDetail.isComputingLayout()) {
                            adapter.loadMoreFail();
                            if (adapter.getData().size() > 0) mSwipeRefresh.setEnabled(true);
                        } else {
                            handler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }
                    break;
                case 1:
                    if (adapter != null) {
                        if (mRvDetail.getScrollState() == mRvDetail.SCROLL_STATE_IDLE &&
                                !mRvDetail.isComputingLayout()) {
                            adapter.loadMoreComplete();
                            adapter.setEnableLoadMore(false);
                            mSwipeRefresh.setEnabled(true);
                        } else {
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Reloads page 1 and replaces the adapter data with it. The spinner stops at once, without
     * waiting for the response.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Any type other than 0 refreshes the pay records.
            if (type == 0) {
                getExpenseDetail(getActivity(), 1, "refresh");
            } else {
                getPayDetail(getActivity(), 1, "refresh");
            }
            mSwipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Pull-to-refresh stays off during a load-more and comes back when a non-empty page arrives or
     * the handler ends the load-more. When no pages remain, loading is closed via message 1.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener=new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            mSwipeRefresh.setEnabled(false);
            // Example: with pageIndex 2 and totalPage 3, page 3 is requested; after a page
            // reporting index 3 arrives, the next request ends loading instead.
            if(mCurrentPage < mTotalPage) {
                if(type == 0) {
                    getExpenseDetail(getActivity(), mCurrentPage+1, "more");
                } else {
                    getPayDetail(getActivity(), mCurrentPage+1, "more");
                }
            } else {
                toast("已加载完所有数据");
                handler.sendEmptyMessage(1);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflater = getLayoutInflater(savedInstanceState);
        // Views are built once, but the first-page request below runs on every onCreateView and
        // replaces the rows shown.
        if(view == null) {
            view = inflater.inflate(R.layout.layout_detail,container,false);
            mRvDetail = (RecyclerView) view.findViewById(R.id.fragment_detail);
            mRvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            // Spacing is added only for expense rows, and only when the view is first built, so a
            // later setType does not change it.
            if (type == 0) {
                mRvDetail.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(getContext(), 15.6f)));
            }
            mSwipeRefresh=(SwipeRefreshLayout) view.findViewById(R.id.fragment_refresh);
        }
        // Pull-to-refresh starts off, and a non-empty page or the handler turns it back on.
        mSwipeRefresh.setOnRefreshListener(refreshListener);
        mSwipeRefresh.setEnabled(false);
        if(type == 0) {
            getExpenseDetail(getActivity(), 1, "first");
            // Page 1 is assumed until the response overwrites it through setPageInfo.
            mCurrentPage = 1;
        } else if (type == 1) {
            getPayDetail(getActivity(), 1, "first");
            mCurrentPage = 1;
        }

        return view;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The user id is read only when a token exists, so a missing token also leaves userId null and
     * blocks requests. Preferences come from the host activity's application context, so an
     * activity must be attached.
     */
    public void readLogin(Context context) {
        userPreferences = new UserPreferences(getActivity().getApplicationContext());
        token = userPreferences.accessToken().get();
        if (!TextUtils.isEmpty(token)) {
            userId = userPreferences.userId().get();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Login is read again on each attach, so a login made since the last attach is picked up.
        readLogin(context);
    }

    private void getPayDetail(Context context, int index, final String refresh) {
        // Without login the request is skipped without a message, and the list and any pending
        // load-more stay as they are.
        if (token == null || userId == null) {
            return;
        }

        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        apiHelper.getPayDetail(userId, index,getHttpUIDelegate(), getString(R.string.getting_pay_detail), new ApiCallback<PayModel>() {
            @Override
            protected void onApiCallback(HttpResponse res, PayModel resData) {
                super.onApiCallback(res, resData);
                if(res.isSuccessful()){
                    if (resData != null) {
                        if (Config.API_CODE_OK.equals(resData.code)) {
                            if(resData.getData() != null &&
                                    resData.getData().getR1_DetailList() != null && resData.getData().getR1_DetailList().size() > 0) {
                                // Rows are copied into a List<Object> because the adapter holds
                                // both record types.
                                List<Object> orderDetailModels = new ArrayList<>(resData.getData().getR1_DetailList().size());
                                orderDetailModels.addAll(resData.getData().getR1_DetailList());
                                setPageInfo(resData.getData().getPage());
                                addList(R.layout.pay_item, orderDetailModels, getActivity(), refresh);
                                // When an adapter already existed, addList has called
                                // loadMoreComplete; this call also covers a newly created adapter,
                                // but only while the list is idle.
                                if (mRvDetail.getScrollState() == mRvDetail.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()
                                        && adapter!=null) {
                                    adapter.loadMoreComplete();
                                }
                                // Returning here skips the handler message, so a page with rows
                                // never marks the load-more as failed.
                                mSwipeRefresh.setEnabled(true);
                             return;
                            } else if(resData.getData() == null || resData.getData().getR1_DetailList() == null ||
                                    resData.getData().getR1_DetailList().size() == 0) {
                                showNoMsg(R.layout.pay_item);
                            }
                        } else {
                            toast(resData.codeMsg);
                            showNoMsg(R.layout.pay_item);
                        }
                    }
                    // Failure and empty paths mark a pending load-more failed through the
                    // handler, which waits for an idle list.
                    if (adapter != null) {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    // On HTTP failure the handler is messaged even when adapter is null, and in
                    // that case the handler does nothing.
                    showNoMsg(R.layout.pay_item);
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Replaces the adapter with an empty one, with no load-more listener, unless rows are shown:
     * those stay when a later page or a refresh fails or comes back empty.
     */
    private void showNoMsg(int resource) {
        if(getActivity() == null) {
            Log.i(TAG, "showNoMsg: acitivity null");
            return;
        }
        if (adapter != null && adapter.getData().size() > 0) return;
        mRvDetail.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RefundDetailActivity.RefundDetailAdapter(resource, new ArrayList<>());
        // Only expense_item picks the expense text; any other layout shows the pay text.
        if(resource == R.layout.expense_item) {
            adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvDetail.getParent(), getString(R.string.record_no_expense_detail),
                    R.drawable.detail_empty, getActivity()));
        } else {
            adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvDetail.getParent(), getString(R.string.record_no_pay_detail),
                    R.drawable.detail_empty, getActivity()));
        }
        mRvDetail.setAdapter(adapter);
    }

    public void setPageInfo(PayModel.Data.PageBean pageBean) {
        // Overwrites all four counters from the server, so mCurrentPage follows the server's
        // pageIndex, not the index that was requested.
        mCurrentPage = pageBean.getPageIndex();
        mTotalPage = pageBean.getTotalPage();
        mToTalCount = pageBean.getTotalCount();
        mPageSize = pageBean.getPageSize();
    }

    /**
     * The first non-empty page creates the adapter. Later pages are appended when refresh is
     * "more" and otherwise ("refresh", or "first" on a rebuilt view) replace the rows.
     */
    void addList(int layoutId, List<Object> orderDetailModels, Context context, String refresh) {
        // An empty list goes to showNoMsg, which keeps any rows already shown.
        if(orderDetailModels.size() == 0) {
            showNoMsg(layoutId);
            return;
        }/** 根据有无数据设置adapter数据，刷新等 */

        if (adapter == null && getActivity() != null && orderDetailModels != null && orderDetailModels.size() > 0) {
            mRvDetail.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RefundDetailActivity.RefundDetailAdapter(layoutId ,orderDetailModels);
            adapter.setOnLoadMoreListener(loadMoreListener);
            // Example: 25 records at 10 per page turn load-more on; 10 records at 10 per page
            // leave it off, so no footer asks for a second page.
            adapter.setEnableLoadMore(mToTalCount > mPageSize);
            // The empty text is chosen from the first item's type: a PayModel.Data item gets the
            // pay text and anything else gets the expense text.
            if (orderDetailModels.get(0) instanceof PayModel.Data) {
                adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvDetail.getParent(),
                        getString(R.string.record_no_pay_detail), R.drawable.detail_empty, getActivity()));
            } else {
                adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mRvDetail.getParent(),
                        getString(R.string.record_no_expense_detail), R.drawable.detail_empty, getActivity()));
            }
            mRvDetail.setAdapter(adapter);
        } else {
            if (getActivity() != null && orderDetailModels != null && orderDetailModels.size() > 0) {
                // Only "more" appends; any other tag replaces the rows, which is how a refresh
                // starts again from page 1.
                if (refresh.equals("more")) {
                    adapter.addData(orderDetailModels);
                    adapter.loadMoreComplete();
                } else {
                    adapter.setNewData(orderDetailModels);
                    adapter.loadMoreComplete();
                }
            }
        }

    }
    /**
     * Mirrors getPayDetail.
     */
    private void getExpenseDetail(Context context, int index, final String refresh) {
        if (token == null || userId == null) {
            return;
        }
        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        apiHelper.getExpenseDetail(userId, index, getHttpUIDelegate(), getString(R.string.getting_expense), new ApiCallback<ExpenseModel>() {
            @Override
            protected void onApiCallback(HttpResponse res, ExpenseModel resData) {
                super.onApiCallback(res, resData);
                if(res.isSuccessful()){
                    // Unlike the pay path, a null body returns before the handler is messaged, so
                    // a pending load-more is not marked failed.
                    if (resData == null) {
                        return;
                    }

                    if (Config.API_CODE_OK.equals(resData.code)) {
                        if(resData.getData() != null && resData.getData().getR1_DetailList() != null &&
                                resData.getData().getR1_DetailList().size() > 0) {
                            List<Object> data = new ArrayList<>(resData.getData().getR1_DetailList().size());
                            for (ExpenseModel.Data.R1DetailListBean r:
                                    resData.getData().getR1_DetailList()) {
                                data.add(r);
                            }
                            setPageInfo(resData.getData().getPage());
                            addList(R.layout.expense_item, data, getActivity(), refresh);
                            if (mRvDetail.getScrollState() == mRvDetail.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()
                                    && adapter!=null) {
                                adapter.loadMoreComplete();
                            }
                            mSwipeRefresh.setEnabled(true);
                           // As on the pay path, a page with rows returns before the handler
                           // message below.
                           return;
                        } else if(resData.getData() == null || resData.getData().getR1_DetailList() == null ||
                                resData.getData().getR1_DetailList().size() == 0) {
                            showNoMsg(R.layout.expense_item);
                        }
                        /** 有详情则显示*/
                    } else {
                        toast(resData.codeMsg);
                        showNoMsg(R.layout.expense_item);
                    }
                } else {
                    // Unlike the pay path, an HTTP failure messages the handler only when an
                    // adapter exists, through the shared check below.
                    showNoMsg(R.layout.expense_item);
                }
                /**
                 * 释放请求锁
                 */
                if (adapter != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Same as the pay overload, but takes the expense page type; both overloads update the same
     * four counters.
     */
    private void setPageInfo(ExpenseModel.Data.PageBean pageBean) {
        mCurrentPage = pageBean.getPageIndex();
        mTotalPage = pageBean.getTotalPage();
        mToTalCount = pageBean.getTotalCount();
        mPageSize = pageBean.getPageSize();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
