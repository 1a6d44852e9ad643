/*
 * Shows the signed-in user's coupons in a paged list with pull-to-refresh, and lets them redeem a
 * code typed into a text field. initUI wires the text watcher, the redeem button and the refresh
 * listener, then loads page 1 through getMyCoupon, which rebuilds the adapter on each call, while
 * onLoadMoreRequested appends later pages to that adapter. Both loaders pass the server's page
 * block to setPageInfo. The paging fields it sets decide whether load-more is enabled and when it
 * stops, and setPageInfo also caches the total and sets the activity result. CouponAdapter formats
 * each row with the shared date format.
 */
package com.obroro.baike.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.model.MyCouponModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.pref.ACache;
import com.obroro.baike.util.NetUtil;
import com.obroro.baike.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的优惠券
 */
@EActivity(R.layout.activity_my_coupon)
public class MyCouponActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    @ViewById(R.id.et_invitation)
    EditText mEtInvite;
    @ViewById(R.id.btn_exchange)
    Button mBtnExChange;
    @ViewById(R.id.rv_coupon)
    RecyclerView mRvCoupon;
    @ViewById(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private CouponAdapter mAdapter;
    private SimpleDateFormat sdf;
    private ACache mACache;
    /**
     * Paging state written only by setPageInfo from the latest server response;
     * onLoadMoreRequested reads mCurrentPage and mTotalPage to choose the next page or to end
     * loading.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private int mPageSize;
    /**
     * Total coupon count from the server. It is compared with mPageSize to enable load-more, and
     * it is cached and returned as the activity result.
     */
    private int mToTalCount;

    @AfterViews void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        // Used by CouponAdapter to format expiry times; created here, before any adapter exists,
        // so every bound row can use it.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mSwipeRefreshLayout.setOnRefreshListener(this);
        //输入邀请码的变化
        mEtInvite.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the button's background changes, highlighted while the field has text and
                // normal when it is empty. The button stays clickable, so onClick still rejects
                // empty input itself.
                if (!TextUtils.isEmpty(s.toString())) {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right);
                } else {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mBtnExChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redeeming needs a network connection and a non-empty code. Either failure shows
                // a toast and returns without calling the API.
                if (!(NetUtil.isNetConnected(getApplicationContext()))) {
                    toast(getString(R.string.error_not_network));
                    return;
                }
                String code = mEtInvite.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    toast("邀请码不能为空");
                    return;
                }
                apiHelper.exchangeCoupon(userId, code, getHttpUIDelegate(), getString(R.string.exchanging), new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                        super.onApiCallback(response, model);
                        if (response.isSuccessful()) {
                            // On an OK code the field is cleared and the list is reloaded from
                            // page 1 so the new coupon appears. Connectivity is checked again
                            // first because the network may have dropped during the request.
                            if (model.code.equals(Config.API_CODE_OK)) {
                                toast("兑换成功");
                                mEtInvite.setText("");
                                if (NetUtil.isNetConnected(getApplicationContext())) {
                                    getMyCoupon();
                                } else {
                                    toast(getString(R.string.error_not_network));
                                }
                            } else {
                                toast(model.codeMsg);
                            }
                        }
                    }
                });
            }
        });
        // The initial load runs only when connected. Otherwise no adapter is set, so not even the
        // empty view is shown until a refresh.
        if (NetUtil.isNetConnected(getApplicationContext())) {
            getMyCoupon();
        }
    }

    /**
     * 获取我的优惠券列表
     */
    private void getMyCoupon() {
        // Returns early with no request when the user is not logged in or userId is null.
        if (!checkLogin()) return;
        if (userId == null) return;
        // Always requests page 1 with no progress text. Each success replaces the layout manager
        // and adapter, so a refresh discards any pages that load-more had appended.
        apiHelper.myCoupon(userId, 1, getHttpUIDelegate(), "", new ApiCallback<MyCouponModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyCouponModel model) {
                super.onApiCallback(response, model);
                if (response.isSuccessful()) {
                    if (model == null) {
                        return;
                    }
                    if (model.code.equals(Config.API_CODE_OK)) {
                        setPageInfo(model.getData().getPage());
                        mRvCoupon.setLayoutManager(new LinearLayoutManager(MyCouponActivity.this));
                        List<MyCouponModel.Data.R1_CouponList> r1_couponList = model.getData().getR1_CouponList();
                        mAdapter = new CouponAdapter(R.layout.layout_coupon_item, r1_couponList);
                        mAdapter.setOnLoadMoreListener(MyCouponActivity.this);
                        // Load-more is on only when the total exceeds one page. For example, 25
                        // coupons with a page size of 10 enables it, but 8 coupons with a page
                        // size of 10 does not.
                        mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                        mAdapter.setEmptyView(getEmptyView("暂无优惠券记录"));
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        mRvCoupon.setAdapter(mAdapter);
                    } else {
                        toast(model.codeMsg);
                    }
                }
                // The refresh spinner is cleared after every callback, including failed responses.
                // The only exception is a successful response with a null model, which returns
                // before this line.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 设置分页信息
     */
    private void setPageInfo(Page page) {
        // Overwrites all paging fields with the server's values, so after a load-more call
        // mCurrentPage becomes the page index just returned.
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
        mACache.put("coupon_size", "" + mToTalCount);
        // The result carries the count as text with the 张 suffix, e.g. a total of 12 gives "12张".
        // It is set on every page load, so the caller receives the latest total when this activity
        // finishes.
        setResult(RESULT_OK, new Intent().putExtra("count", String.valueOf(mToTalCount + "张")));
    }

    private View getEmptyView(String error) {
        // Inflated against the RecyclerView's parent without attaching, so the layout params
        // resolve correctly. The view shows the no-coupon image and the given message.
        View view = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvCoupon.getParent(), false);
        TextView tvError = (TextView) view.findViewById(R.id.tv_msg);
        ImageView ivEmpty = (ImageView) view.findViewById(R.id.iv_empty);
        ivEmpty.setImageResource(R.drawable.no_coupon);
        tvError.setText(error);
        return view;
    }

    @Override
    public void onLoadMoreRequested() {
        // Swipe refresh is disabled while the next page is chosen. Both branches re-enable it as
        // soon as the request is issued or the end is scheduled, without waiting for the response.
        mSwipeRefreshLayout.setEnabled(false);
        // For example, on page 2 of 3 this requests page 3, while on page 3 of 3 it goes to the
        // end branch.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCoupon(userId, mCurrentPage + 1, getHttpUIDelegate(), "", new ApiCallback<MyCouponModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyCouponModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (model.code.equals(Config.API_CODE_OK)) {
                            setPageInfo(model.getData().getPage());
                            List<MyCouponModel.Data.R1_CouponList> r1_couponList = model.getData().getR1_CouponList();
                            // An empty page, a non-OK code or an unsuccessful response all call
                            // loadMoreFail, leaving the adapter's failure state in place.
                            if (r1_couponList != null && r1_couponList.size() > 0) {
                                mAdapter.addData(r1_couponList);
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
            mSwipeRefreshLayout.setEnabled(true);
        } else {
            // The end-of-list footer is posted one second later through the RecyclerView's message
            // queue.
            mRvCoupon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from page 1 and rebuilds the adapter.
        getMyCoupon();
    }

    private class CouponAdapter extends BaseQuickAdapter<MyCouponModel.Data.R1_CouponList, BaseViewHolder> {
        public CouponAdapter(int layoutResId, List<MyCouponModel.Data.R1_CouponList> couponList) {
            super(layoutResId, couponList);
        }

        @Override
        protected void convert(BaseViewHolder helper, MyCouponModel.Data.R1_CouponList item) {
            // The parse-and-print round trip keeps only the integer part. For example, "5" becomes
            // 5.0, then "5.0", and the substring gives "5"; "12.5" gives "12".
            String freeTime = String.valueOf(Double.parseDouble(item.getFreeTime()));
            // endTime is treated as seconds and multiplied by 1000 for Date's milliseconds, e.g.
            // 86400 becomes 86400000.
            helper.setText(R.id.tv_freetime, freeTime.substring(0, freeTime.indexOf(".")))
                    .setText(R.id.tv_endtime, "有效期至：" + sdf.format(new Date(Long.parseLong(item.getEndTime()) * 1000)));
        }
    }
}
