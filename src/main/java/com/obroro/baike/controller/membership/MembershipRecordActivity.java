/*
 * Shows the user's paged dividend cash records, with pull-to-refresh that reloads page 1 and
 * load-more that fetches the next page until the last one. A header shows this month's bonus taken
 * from the launching intent and links to the bonus detail and bank account screens. getCashDetail
 * issues the request, and its callback decides from currentPage whether to fill the first page,
 * append a later one or roll back. currentPage is raised before a load-more request, replaced by
 * the server's page index on success and stepped back on failure, so a retry asks for the same
 * page. Logged-out users get the empty view and pull-to-refresh is disabled for them.
 */
package com.obroro.baike.controller.membership;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.common.quickadapter.DividendAdapter;
import com.obroro.baike.controller.my.SetBankActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDividendData;
import com.obroro.baike.model.BonusModel;
import com.obroro.baike.model.CashDetailValue;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.dividend_record_activity)
public class MembershipRecordActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private DividendAdapter adapter;
    /**
     * Raised before a load-more request, overwritten by setPageInfo on success and decremented
     * when a later page fails.
     */
    private int currentPage;
    /**
     * Stays 0 until the first answer, so until then a load-more request goes straight to the
     * end-of-list branch.
     */
    private int totalPage;
    /**
     * pageSize and totalCount are only compared in addInfo to decide whether load-more is enabled;
     * both are 0 until setPageInfo runs.
     */
    private int pageSize;
    private int totalCount;
    /**
     * Collects the records of every first-page answer.
     */
    private List<BaseDividendData> list;

    private TextView thisMonthBonus;
    private View bonusDetail, btGatheringAccount;
    /**
     * Extra key under which a Serializable BonusModel.BonusData is expected.
     */
    public static String KEY_BONUS_DATA = "KEY_BONUS_DATA";

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.dividend_bg), false);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.dividend_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.dividend_recycler_view);
        btGatheringAccount = findViewById(R.id.bt_gathering_account);
        list = new ArrayList<>();
        // The adapter is created here with an empty list while totalCount and pageSize are both 0,
        // so load-more starts disabled; later calls to addInfo only swap the data.
        addInfo(list);
        thisMonthBonus = (TextView) findViewById(R.id.this_month_bonus);
        bonusDetail = findViewById(R.id.bonus_detail);
        bonusDetail.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        btGatheringAccount.setOnClickListener(this);
        currentPage = 1;
        Intent intent = getIntent();
        // The bonus text replaces the layout's text only when the extra is present, not null and
        // its value is not empty.
        if (intent.hasExtra(KEY_BONUS_DATA)) {
            BonusModel.BonusData data = (BonusModel.BonusData) intent.getSerializableExtra(KEY_BONUS_DATA);
            if (data != null) {
                String bonus = data.getR1_levNum();
                if (!TextUtils.isEmpty(bonus))
                    thisMonthBonus.setText(bonus);
            }
        }
        // The login check picks the path: logged in loads page 1 through showLogin, logged out
        // shows the empty state.
        if (checkLogin()) showLogin(null);
        else showLogOut();
    }

    private void getDividendRecord(int currentPage) {
        getCashDetail(userId, currentPage);
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        // Each login loads from page 1.
        getDividendRecord(1);
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        swipeRefreshLayout.setEnabled(false);
        showNoInfo();
    }


    @Override
    public void onRefresh() {
        // When logged out, nothing is requested.
        if (checkLogin()) getDividendRecord(1);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onLoadMoreRequested() {
        swipeRefreshLayout.setEnabled(false);
        // With totalPage 3 and currentPage 2, page 3 is requested and currentPage becomes 3; at
        // currentPage 3 the adapter is told after one second that there is nothing more.
        if (currentPage < totalPage) {
            getDividendRecord(++currentPage);
            swipeRefreshLayout.setEnabled(true);
        } else {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.loadMoreEnd();
                }
            }, 1000);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == bonusDetail.getId()) {
            goToBonusDetail();
        } else if (id == btGatheringAccount.getId()) {
            goToSetBankActivity();
        }
    }

    /**
     * Copies the server's paging numbers, so currentPage follows the page index the server reports
     * and not the one that was asked for.
     */
    void setPageInfo(Page page) {
        currentPage = page.getPageIndex();
        totalPage = page.getTotalPage();
        totalCount = page.getTotalCount();
        pageSize = page.getPageSize();
    }

    /**
     * With no adapter yet, builds one with an empty list and load-more off; with an adapter,
     * appends an empty list, so rows already shown stay.
     */
    void showNoInfo() {
        Log.i("mTag", "showNoInfo: ");
        List<BaseDividendData> list = new ArrayList<>();
        if (adapter == null) {
            adapter = new DividendAdapter(this, R.layout.item_dividend_record, list);
            adapter.setOnLoadMoreListener(this);
            adapter.setEnableLoadMore(false);
            adapter.setEmptyView(getEmptyView((ViewGroup) recyclerView.getParent(), getString(R.string.record_no_dividend), R.drawable.detail_empty, this));
            adapter.setLoadMoreView(new CustomLoadMoreView());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new Decoration(getResources().getDimensionPixelSize(R.dimen.divide_record_item_space)));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.addData(list);
        }
    }

    /**
     * Inflates the shared empty-state layout without attaching it and sets its image and hint
     * text.
     */
    public static View getEmptyView(ViewGroup parent, String hintMsg, int imageId, Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_credit_empty_view, null, false);
        TextView msg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView emptyView = (ImageView) view.findViewById(R.id.iv_empty);
        emptyView.setImageResource(imageId);
        msg.setText(hintMsg);
        return view;
    }

    void goToBonusDetail() {
        Log.i("mTag", "instance initializer: ");
        startActivity(new Intent(this, DividendDetailActivity_.class));
    }

    void goToSetBankActivity() {
        startActivity(new Intent(this, SetBankActivity_.class));
    }

    /**
     * Does nothing when logged out. The page number is sent as a string, and pull-to-refresh is
     * disabled while the request is set up.
     */
    void getCashDetail(String userId, int page) {
        if (!checkLogin()) return;
        swipeRefreshLayout.setEnabled(false);

        apiHelper.getCashDetail(userId, String.valueOf(page), getHttpUIDelegate(), "", new ApiCallback<CashDetailValue>() {
            @Override
            public void onApiCallback(HttpResponse response, final CashDetailValue value, boolean isCache) {
                super.onApiCallback(response, value, isCache);
                // A refresh ends with its answer: the spinner stops and swiping works again.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                if (response.isSuccessful()) {
                    if (value == null) return;
                    if (Config.API_CODE_OK.equals(value.code)) {
                        // Paging state is updated before branching, so the currentPage checks
                        // below use the server's page index.
                        setPageInfo(value.getData().getPage());
                        if (value.getData().getR1_DetailList() != null && value.getData().getR1_DetailList().size() > 0) {
                            Log.i("mTag", "onApiCallback: page index " + currentPage + " list size " + value.getData().getR1_DetailList().size());
                            // First page: the records are added to list, and addInfo replaces the
                            // adapter's data with them.
                            if (currentPage == 1) {
                                List<BaseDividendData> infoList = new ArrayList<>(value.getData().getR1_DetailList().size());
                                infoList.addAll(value.getData().getR1_DetailList());
                                list.addAll(infoList);
                                addInfo(infoList);
                            } else {
                                if (value.getData().getR1_DetailList() == null || value.getData().getR1_DetailList().size() == 0) {
                                    currentPage--;
                                    adapter.loadMoreFail();
                                } else {
                                    List<BaseDividendData> moreData = new ArrayList<>(value.getData().getR1_DetailList().size());
                                    moreData.addAll(value.getData().getR1_DetailList());
                                    // Later pages are appended to what the adapter already shows.
                                    adapter.addData(moreData);
                                    adapter.loadMoreComplete();
                                }
                            }
                        } else {
                            // An empty answer for page 1 shows the empty view; on a later page,
                            // currentPage is stepped back and load-more is marked failed so the
                            // same page can be requested again.
                            if (currentPage == 1) {
                                showNoInfo();
                            } else {
                                currentPage--;
                                adapter.loadMoreFail();
                            }
                        }
                    } else {
                        // A non-OK code shows the server's message and then follows the same page
                        // 1 or later-page handling as an empty answer.
                        toast(value.codeMsg);
                        if (currentPage == 1) showNoInfo();
                        else {
                            adapter.loadMoreFail();
                            currentPage--;
                        }
                    }
                } else {
                    // A failed request for page 1 changes nothing else; on a later page it rolls
                    // back currentPage and marks load-more failed.
                    if (currentPage > 1) {
                        adapter.loadMoreFail();
                        currentPage--;
                    }
                }
            }
        });
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Used for the first page: it builds the adapter on the first call and on later calls replaces
     * the adapter's data with the given list, whatever the page.
     */
    void addInfo(List<BaseDividendData> list) {
        if (adapter == null) {
            adapter = new DividendAdapter(this, R.layout.item_dividend_record, list);
            adapter.setOnLoadMoreListener(this);
            adapter.setEnableLoadMore(totalCount > pageSize);
            adapter.setEmptyView(getEmptyView((ViewGroup) recyclerView.getParent(), getString(R.string.record_no_dividend), R.drawable.detail_empty, this));
            adapter.setLoadMoreView(new CustomLoadMoreView());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new Decoration(getResources().getDimensionPixelSize(R.dimen.divide_record_item_space)));
            recyclerView.setAdapter(adapter);
        } else {
            if (currentPage == 1) {
                adapter.setNewData(list);
            } else {
                adapter.setNewData(list);
            }
        }
    }


    /**
     * Adds a vertical gap between records; space is a pixel size, which the callers read from a
     * dimension resource.
     */
    public static class Decoration extends RecyclerView.ItemDecoration {

        private int space;

        public Decoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // every item except the first gets a top gap
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = space;
            }
        }
    }
}
