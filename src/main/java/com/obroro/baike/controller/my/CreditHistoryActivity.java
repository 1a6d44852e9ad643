/*
 * Shows a paged list of the user's credit score records: the full history, or only negative
 * deductions when the launching intent carries a "tag" extra. After the views are bound, login
 * state decides whether the first page is fetched or pull-to-refresh is turned off.
 * getCreditHistory loads page 1 and builds a new adapter each time. onLoadMoreRequested appends
 * the next page using the counters that setPageInfo copies from every successful response.
 * HistoryAdapter formats each record's timestamp and its signed score change.
 */
package com.obroro.baike.controller.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.CreditHistoryModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 积分历史
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_credit_history)
public class CreditHistoryActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener,
		SwipeRefreshLayout.OnRefreshListener {

	@ViewById(R.id.SwipeRefresh)
	SwipeRefreshLayout mSwipeRefresh;
	@ViewById(R.id.tv_credit_title)
	TextView mTvTitle;
	@ViewById(R.id.rv_credit_history)
	RecyclerView mRvHistory;
	private HistoryAdapter mAdapter;
	/**
	 * 当前页数
	 */
	private int mCurrentPage;
	/**
	 * 总页数
	 */
	private int mTotalPage;
	/**
	 * 总条数
	 */
	private int mToTalCount;
	/**
	 * 每页包含数据条数
	 */
	private int mPageSize;
	/**
	 * 表示查询整个历史
	 */
	public static final String ALL_HISTORY = "0";
	/**
	 * 表示查询负面积分
	 */
	private static final String NEGATIVE_HISTORY = "1";
	/**
	 * 0：表示收入和支出的信用积分 1：表示负面积分扣除
	 */
	private String type;

	@AfterViews
	void initUI() {
		StatusUtil.setStatus(this, "#FFFFFF",true);
		mSwipeRefresh.setOnRefreshListener(this);
		// Any non-empty "tag" value selects the negative-credit query; a missing or empty extra
		// selects the full history.
		String tag = getIntent().getStringExtra("tag");
		if (TextUtils.isEmpty(tag)) {
			type = ALL_HISTORY;
			mTvTitle.setText("我的信用历史");
		} else {
			type = NEGATIVE_HISTORY;
			mTvTitle.setText("我的负面信用");
		}
		// Logged-in users get the first page through showLogin; otherwise no request is made and
		// refresh is disabled.
		if (checkLogin()) {
			showLogin(null);
		} else {
			showLogOut();
		}
	}

	@Override
	protected void showLogin(LoginModel.Data data) {
		super.showLogin(data);
		// Turns pull-to-refresh back on if showLogOut disabled it, then loads the first page.
		if (!mSwipeRefresh.isEnabled()) {
			mSwipeRefresh.setEnabled(true);
		}
		getCreditHistory();
	}

	@Override
	protected void showLogOut() {
		super.showLogOut();
		mSwipeRefresh.setEnabled(false);
	}

	//获取信用历史
	private void getCreditHistory() {
		// Always requests page 1, so both the initial load and pull-to-refresh discard pages
		// appended earlier. A failed HTTP response or a non-OK code leaves the current adapter
		// untouched.
		apiHelper.myCreditHistory(userId, type, 1, getHttpUIDelegate(), "",
				new ApiCallback<CreditHistoryModel>() {
					@Override
					protected void onApiCallback(HttpResponse httpResp, CreditHistoryModel json) {
						super.onApiCallback(httpResp, json);
						if (!httpResp.isSuccessful()) {
							return;
						}
						if (json.code.equals(Config.API_CODE_OK)) {
							setPageInfo(json.getData().getPage());
							// A new layout manager and adapter are installed on every successful
							// first-page load, replacing the previous list and its load-more
							// state.
							mRvHistory.setLayoutManager(new LinearLayoutManager(CreditHistoryActivity.this));
							mAdapter = new HistoryAdapter(R.layout.layout_credit_item, json.getData().getR1_CreditList(), CreditHistoryActivity.this);
							mAdapter.setOnLoadMoreListener(CreditHistoryActivity.this);
							// Load-more is enabled only when there are more records than one page
							// holds. For example, totalCount 25 with pageSize 10 enables it, but
							// totalCount 8 does not.
							mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
							mAdapter.setEmptyView(HistoryAdapter.getEmptyView(getString(R.string.record_no_credit), CreditHistoryActivity.this, (ViewGroup) (mRvHistory.getParent())));
							mAdapter.setLoadMoreView(new CustomLoadMoreView());
							mRvHistory.setAdapter(mAdapter);
						}
					}
				});
	}

	/**
	 * Overwrites all four counters from the latest response, so mCurrentPage always holds the last
	 * page actually loaded, which onLoadMoreRequested compares with mTotalPage.
	 */
	private void setPageInfo(Page page) {
		mCurrentPage = page.getPageIndex();
		mTotalPage = page.getTotalPage();
		mToTalCount = page.getTotalCount();
		mPageSize = page.getPageSize();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMoreRequested() {
		mSwipeRefresh.setEnabled(false);
		// With mCurrentPage 2 and mTotalPage 3 this requests page 3; once the two are equal, the
		// else branch marks the end of the list.
		if (mCurrentPage < mTotalPage) {
			apiHelper.myCreditHistory(userId, type, mCurrentPage + 1, getHttpUIDelegate(), "",
					new ApiCallback<CreditHistoryModel>() {
						@Override
						protected void onApiCallback(HttpResponse httpResp, CreditHistoryModel json) {
							super.onApiCallback(httpResp, json);
							if (!httpResp.isSuccessful()) {
								mAdapter.loadMoreFail();
								return;
							}
							if (json.code.equals(Config.API_CODE_OK)) {
								setPageInfo(json.getData().getPage());
								List<CreditHistoryModel.Data.R1_CreditList> list = json.getData().getR1_CreditList();
								// An OK response with an empty list is reported to the adapter as
								// a load failure rather than as the end of data.
								if (list != null && list.size() > 0) {
									mAdapter.addData(list);
									mAdapter.loadMoreComplete();
								} else {
									mAdapter.loadMoreFail();
								}
							} else {
								mAdapter.loadMoreFail();
							}
						}
					});
			mSwipeRefresh.setEnabled(true);
		} else {
			// loadMoreEnd is posted to run one second later instead of being called directly
			// inside the load-more request.
			mRvHistory.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdapter.loadMoreEnd();
				}
			}, 1000);
			mSwipeRefresh.setEnabled(true);
		}
	}

	/**
	 * Reloads from page 1 and rebuilds the adapter; the refresh spinner is cleared as soon as the
	 * request is issued, not when the response arrives.
	 */
	@Override
	public void onRefresh() {
		getCreditHistory();
		mSwipeRefresh.setRefreshing(false);
	}

	public static class HistoryAdapter extends BaseQuickAdapter<CreditHistoryModel.Data.R1_CreditList, BaseViewHolder> {
		/**
		 * Formats to minute precision in the device's default time zone.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private String creditActivityChange;

		HistoryAdapter(int layoutResId, List<CreditHistoryModel.Data.R1_CreditList> data, Context context) {
			super(layoutResId, data);
			// The string resource is read once; its "*" placeholder is replaced in each row with
			// the signed score.
			creditActivityChange = context.getString(R.string.credit_activity_change);
		}

		@Override
		protected void convert(BaseViewHolder helper, CreditHistoryModel.Data.R1_CreditList item) {
			// The record time is parsed as seconds since the epoch and multiplied by 1000 for
			// Date, so "1500000000" becomes 1500000000000 ms. A non-numeric time throws
			// NumberFormatException.
			helper.setText(R.id.tv_remark, item.getRemark())
					.setText(R.id.tv_time,
							sdf.format(new Date(Long.parseLong(item.getTime()) * 1000)));
			// Type "1" is shown as a gain with "+" and every other type as a deduction with "-",
			// using getScorc as the amount.
			if (item.getType().equals("1")) {
				helper.setText(R.id.tv_score, creditActivityChange.replace("*", "+" + item.getScorc()));
			} else {
				helper.setText(R.id.tv_score, creditActivityChange.replace("*", "-" + item.getScorc()));
			}
		}

		/**
		 * Inflates against the RecyclerView's parent with attachToRoot false, so layout params are
		 * resolved without adding the view; the adapter shows it when the list is empty.
		 */
		public static View getEmptyView(String content, Activity activity, ViewGroup viewGroup) {
			View emptyView = activity.getLayoutInflater().inflate(R.layout.layout_credit_empty_view, viewGroup, false);
			TextView textView = (TextView) emptyView.findViewById(R.id.tv_msg);
			textView.setText(content);
			return emptyView;
		}
	}
}
