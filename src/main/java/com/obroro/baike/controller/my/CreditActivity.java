/*
 * Shows the user's credit summary and a paged list of credit history entries with pull-to-refresh
 * and load-more. When logged in, showLogin fires two independent requests: one fills the total,
 * evaluation time and signed score change and updates the cached user_info, and one loads history
 * page 1 and builds a fresh adapter. Page state from each history response is stored by
 * setPageInfo. onLoadMoreRequested then uses that state to fetch the next page or end loading.
 * Logged-out users see the base screen with refresh disabled.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.CreditHistoryModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MyCreditModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.util.StatusUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_credit)
public class CreditActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    @ViewById(R.id.tv_total_score)
    TextView mTvTotal;
    @ViewById(R.id.tv_assess_time)
    TextView mTvTime;
    @ViewById(R.id.tv_score)
    TextView mTvScore;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reuses CreditHistoryActivity's adapter; it stays null until the first history page arrives
     * and is replaced on every refresh.
     */
    private CreditHistoryActivity.HistoryAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Paging fields are only written by setPageInfo from the server's Page object; before the
     * first response all are 0.
     */
    private int mCurrentPage;
    private int mToTalCount;
    private int mTotalPage;
    private int mPageSize;
    public static String keyCreditCode = "keyCreditCode";

    private String type;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.credit_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.credit_recycler_view);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The history filter sent with every page request; it is never changed in this class.
        type = "0";
        if (checkLogin()) {
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        // Refresh is turned off when logged out, since onRefresh would have no history to reload.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    protected void showLogin(LoginModel.Data userInofModel) {
        super.showLogin(userInofModel);
        apiHelper.myCredit(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyCreditModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyCreditModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    if (model.code.equals(Config.API_CODE_OK)) {
                        mTvTotal.setText(model.getData().getR1_TotalCredit());
                        mTvTime.setText(model.getData().getR2_EvaluateTime());
                        String change = model.getData().getR3_CreditChange();
                        // parseInt throws NumberFormatException if the server sends a non-integer.
                        // Examples: "5" shows "+5", "0" shows "+0", "-3" shows "-3" unchanged.
                        int num = Integer.parseInt(change);
                        mTvScore.setText(num >= 0 ? "+" + change : change);
                        // Keeps the cached user_info credit in step with the new total so other
                        // screens reading the cache see it; if nothing is cached, nothing is
                        // written.
                        UserInfoModel.Data asObject = (UserInfoModel.Data) mACache.getAsObject("user_info");
                        if (asObject != null) {
                            asObject.setR4_Credit(Integer.parseInt(model.getData().getR1_TotalCredit()));
                            mACache.put("user_info", asObject);
                        }
                    }
                }
            }
        });
        // Runs alongside the summary request rather than after it, so either response may arrive
        // first.
        getCreditHistory();
    }

    @Click({R.id.tv_negative_record, R.id.tv_credit_rule_statment})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_negative_record:
                // The "neagtive" tag is passed as spelled.
                startActivity(new Intent(this, CreditHistoryActivity_.class).putExtra("tag", "neagtive"));
                break;
            case R.id.tv_credit_rule_statment:
                Intent intent = new Intent(this, UserGuideActivity_.class);
                // Config.CREDIT_STATEMENT is appended as the file parameter of a fixed page
                // address, which UserGuideActivity_ receives with a title.
                intent.putExtra("url", "http://api.example/index.php?s=/home/Notice/index.html&file=" + Config.CREDIT_STATEMENT);
                intent.putExtra("title", getText(R.string.credit_statement));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Pull-to-refresh is switched off while a page is requested, but it is switched back on
        // right after the request is dispatched, not when the response arrives.
        swipeRefreshLayout.setEnabled(false);
        // Example: page 2 of 3 fetches page 3; once mCurrentPage reaches mTotalPage the list is
        // marked ended after a one-second delay instead.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCreditHistory(userId, type, mCurrentPage + 1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, CreditHistoryModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (model.code.equals(Config.API_CODE_OK)) {
                            setPageInfo(model.getData().getPage());
                            List<CreditHistoryModel.Data.R1_CreditList> list = model.getData().getR1_CreditList();
                            // An OK response with an empty list counts as a failed load, so the
                            // adapter offers a retry rather than ending.
                            if (list != null && list.size() > 0) {
                                mAdapter.addData(list);
                                mAdapter.loadMoreComplete();
                            } else {
                                mAdapter.loadMoreFail();
                            }
                        } else {
                            mAdapter.loadMoreFail();
                        }
                    } else {
                        mAdapter.loadMoreFail();
                    }
                }
            });
            swipeRefreshLayout.setEnabled(true);
        } else {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // Only page 1 is reloaded, and the spinner stops at once instead of waiting for the
        // response.
        if (checkLogin()) {getCreditHistory();}
        swipeRefreshLayout.setRefreshing(false);
    }

    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    /**
     * Each call builds a new adapter and layout manager, dropping any pages loaded before. A null
     * model is ignored here; the other callbacks have no such check.
     */
    private void getCreditHistory() {
        apiHelper.myCreditHistory(userId, type, 1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreditHistoryModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    if (model == null) {return;}
                    if (model.code.equals(Config.API_CODE_OK)) {
                        setPageInfo(model.getData().getPage());
                        recyclerView.setLayoutManager(new LinearLayoutManager(CreditActivity.this));
                        mAdapter = new CreditHistoryActivity.HistoryAdapter(R.layout.layout_credit_item, model.getData().getR1_CreditList(), CreditActivity.this);
                        mAdapter.setOnLoadMoreListener(CreditActivity.this);
                        // Load-more is offered only when more rows exist than fit in one page,
                        // e.g. 25 total with page size 10 enables it, 8 total does not.
                        mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                        mAdapter.setEmptyView(CreditHistoryActivity.HistoryAdapter.getEmptyView(getString(R.string.record_no_credit), CreditActivity.this, (ViewGroup) recyclerView.getParent()));
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        recyclerView.setAdapter(mAdapter);
                    }
                }
            }
        });
    }
}
