/*
 * Shows a user's paged dividend records for one month in a swipe-to-refresh list. onCreateView
 * builds the view once, wires up DividendAdapter and reads the saved token and user id. If both
 * are present and a context is attached, page 1 is requested; otherwise an empty adapter with
 * load-more turned off is shown. Each successful reply first updates the paging fields through
 * setPageInfo and then either replaces the rows (page 1) or appends to them. onAttach must run
 * before onCreateView, because context is used throughout.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.common.quickadapter.DividendAdapter;
import com.obroro.baike.controller.membership.MembershipRecordActivity;
import com.obroro.baike.controller.wallet.RefundDetailActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDividendData;
import com.obroro.baike.model.BonusDetailModel;
import com.obroro.baike.model.BonusItem;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.Refer;

import java.util.ArrayList;
import java.util.List;

public class DividendFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Month selectors sent as the showmonth request parameter; currentMonth is the default.
     */
    public static int currentMonth = 1;//本月
    public static int nextMonth = 2;
    /**
     * Picks the month for every request; a change takes effect on the next refresh or page
     * request, or at view creation if set before it.
     */
    private int currentShow = currentMonth;
    public String token;
    public String userId;
    private ApiHelper apiHelper;
    private HttpUIDelegate delegate;
    private UserPreferences userPreferences;
    View mainView;
    private Context context;
    private List<BaseDividendData> list;
    private DividendAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Paging state copied from the last successful reply. All of it starts at 0, so before any
     * reply onLoadMoreRequested sees 0 < 0 as false and ends loading.
     */
    private int currentPage;
    private int totalPage;
    private int totalCount;
    private int pageSize;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused when the view is created again, so the
        // adapter, the rows and the paging state carry over.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.layout_dividend_fragment, null, true);
            swipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.dividend_detail_swipe_refresh);
            recyclerView = (RecyclerView) mainView.findViewById(R.id.dividend_detail_recycler_view);
            initView();
            // checkLogin reads the token and userId that initView has just loaded from
            // UserPreferences, so initView must run first.
            if (checkLogin()) {
                showLogin(null);
            } else {
                showLogout();
            }
        }
        return mainView;
    }

    private void initView() {
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // getDimension returns pixels as a float; the cast truncates, so 12.75 px becomes 12.
        recyclerView.addItemDecoration(new MembershipRecordActivity.Decoration((int) getResources().getDimension(R.dimen.divide_record_item_space)));
        list = new ArrayList<>();
        adapter = new DividendAdapter(context, R.layout.item_dividend_record, list);
        // This empty view, with the no-records-this-month message, shows while the adapter has no
        // rows; context is cast to Activity, so the host must be one.
        adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) recyclerView.getParent(), getString(R.string.record_no_this_month), R.drawable.detail_empty, (Activity) context));
        adapter.setOnLoadMoreListener(this);
        adapter.setLoadMoreView(new CustomLoadMoreView());
        recyclerView.setAdapter(adapter);
        delegate = new DefaultHttpUIDelegate(context, new Refer<Toast>());
        userPreferences = new UserPreferences(getActivity().getApplicationContext());
        // Credentials come from stored preferences here; showLogin can overwrite them with values
        // from a login reply.
        token = userPreferences.accessToken().get();
        userId = userPreferences.userId().get();
        apiHelper = new ApiHelper(context);
    }

    private void showLogout() {
        showNoInfo();
    }


    /**
     * With null data, as passed from onCreateView, the stored credentials are kept and page 1 of
     * currentShow is requested.
     */
    private void showLogin(LoginModel.Data data) {
        if (data != null) {
            token = data.getR2_AccessToken();
            userId = data.getR1_UserId();
        }
        getDividendRecord(1, currentShow, userId, delegate);
    }

    public int getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(int currentShow) {
        this.currentShow = currentShow;
    }

    boolean checkLogin() {
        // True only when the fragment is attached and both credentials are non-empty; an empty
        // string counts as logged out.
        return context != null && (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    /**
     * 分红详情
     *
     * @param pageIndex
     * @param showmonth
     * @param userId
     * @param delegate
     */
    private void getDividendRecord(int pageIndex, int showmonth, String userId, HttpUIDelegate delegate) {
        // Without a user id nothing is requested, so no callback follows.
        if (TextUtils.isEmpty(userId)) return;
        // The page index and month are sent as strings; for example, page 2 of month 1 is sent as
        // "2" and "1".
        apiHelper.getBonusDetail(userId, String.valueOf(pageIndex), String.valueOf(showmonth), delegate, ""
                , new ApiCallback<BonusDetailModel>() {
                    @Override
                    public void onApiCallback(HttpResponse response, BonusDetailModel model, boolean fromCache) {
                        super.onApiCallback(response, model, fromCache);
                        // The reply may arrive after the fragment left its activity. In that case
                        // nothing is touched. Detached only (the other month shown), it keeps the
                        // reply for when it is shown again.
                        if (getActivity() == null) return;
                        // A refresh ends with its answer: the spinner stops and swiping works again.
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        if (response.isSuccessful()) {
                            // A successful response with no parsed model is reported to the
                            // adapter as a failed load.
                            if (model == null) {
                                adapter.loadMoreFail();
                            } else if (Config.API_CODE_OK.equals(model.code)) {
                                // Paging is updated before the rows are added, because addList
                                // uses currentPage to decide between replacing and appending.
                                setPageInfo(model.getData().getPage());
                                List<BonusItem> r1_detailList = model.getData().getR1_DetailList();
                                // Copies the BonusItem rows into a BaseDividendData list, widening
                                // the element type to what the adapter holds.
                                List<BaseDividendData> list = new ArrayList<BaseDividendData>(r1_detailList.size());
                                list.addAll(r1_detailList);
                                addList(list);
                                adapter.loadMoreComplete();
                            } else {
                                // A non-OK code shows its message as a toast while the fragment is
                                // attached, and the load is then marked as failed.
                                if (!isDetached()) {
                                    toast(model.codeMsg);
                                }
                                adapter.loadMoreFail();
                            }
                        }
                    }
                });
    }

    void addList(List<BaseDividendData> data) {
        // currentPage 1 means a first page, from onCreateView or a refresh, so it replaces all
        // rows and the field then points at the new list; later pages are appended.
        if (currentPage == 1) {
            adapter.setNewData(data);
            list = data;
        } else {
            adapter.addData(data);
        }
    }

    void toast(String msg) {
        // Nothing is shown when there is no context or the message is empty, so a blank codeMsg is
        // dropped.
        if (context == null || TextUtils.isEmpty(msg))
            return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    void toast(int msgStrId) {
        toast(getString(msgStrId));
    }

    /**
     * Builds a fresh adapter with no rows and load-more disabled, so only the no-dividend empty
     * view shows, replacing the adapter from initView; this is skipped when no context is
     * attached.
     */
    void showNoInfo() {
        Log.i("mTag", "showNoInfo: context is null ? " + (context == null));
        if (context == null)
            return;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DividendAdapter(context, R.layout.item_dividend_record, new ArrayList());
        adapter.setOnLoadMoreListener(this);
        adapter.setEnableLoadMore(false);
        adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) recyclerView.getParent(), getString(R.string.record_no_dividend), R.drawable.detail_empty, (Activity) context));
        adapter.setLoadMoreView(new CustomLoadMoreView());
        recyclerView.setAdapter(adapter);
    }

    //刷新
    @Override
    public void onRefresh() {
        // A refresh always asks for page 1; when not logged in, no request is made.
        if (checkLogin())
            getDividendRecord(1, currentShow, userId, delegate);
        // Swiping stays disabled until the answer comes in.
        swipeRefreshLayout.setEnabled(false);
    }


    @Override
    public void onLoadMoreRequested() {
        // Refresh is disabled while the next-page decision is made and re-enabled right after the
        // request is sent or the end is scheduled.
        swipeRefreshLayout.setEnabled(false);
        // With currentPage 2 and totalPage 3, page 3 is requested; with 3 of 3, the end state is
        // shown.
        if (currentPage < totalPage) {
            // Asks the next page. setPageInfo later overwrites currentPage with the server's index.
            getDividendRecord(currentPage + 1, currentShow, userId, delegate);
            swipeRefreshLayout.setEnabled(true);
        } else {
            // loadMoreEnd runs 1000 ms later on the view's message queue, not inside this
            // callback.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.loadMoreEnd();
                }
            }, 1000);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Copies all four paging values from the server's Page; totalCount and pageSize are stored,
     * but only currentPage and totalPage steer loading in this class.
     */
    void setPageInfo(Page pager) {
        currentPage = pager.getPageIndex();
        totalPage = pager.getTotalPage();
        totalCount = pager.getTotalCount();
        pageSize = pager.getPageSize();
    }

}
