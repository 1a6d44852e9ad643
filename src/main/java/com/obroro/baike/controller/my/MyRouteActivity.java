/*
 * Shows the signed-in user's rides as a paged list with pull-to-refresh and load-more. When the
 * views are bound, initUI either fetches page 1 through getMyRoute or installs an empty list, and
 * tapping a row fetches that ride's detail and opens RouteDetailActivity with it. getRouteList
 * turns each page's raw records into display rows. It uses the epoch-second start and end strings
 * and the server's baseTime and perPrice to build a start time, a rounded-up minute count and a
 * cost. setPageInfo stores the paging fields after each successful page, and onLoadMoreRequested
 * reads them to decide whether another page exists.
 */
package com.obroro.baike.controller.my;

import android.content.Context;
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
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.BaseRvViewHolder;
import com.obroro.baike.common.quickadapter.CustomLoadMoreView;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MyRouteModel;
import com.obroro.baike.model.Page;
import com.obroro.baike.model.Route;
import com.obroro.baike.model.RouteDetailModel;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的行程
 */
@EActivity(R.layout.activity_my_route)
public class MyRouteActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MyRouteActivity";

    private RouteAdapter mAdapter;
    /**
     * Paging state is copied from the last successful response by setPageInfo and stays 0 until
     * then, so showNoList before any load leaves load-more disabled because 0 > 0 is false.
     */
    private int mTotalPage;
    private int mCurrentPage;
    private int mPageSize;
    private int mToTalCount;

    /**
     * Holds only the raw records of the last first-page load; rows added by load-more are not put
     * here.
     */
    private List<MyRouteModel.Data.R1_RoutesList> mList = null;

    @ViewById(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefresh;
    @ViewById(R.id.rv_route)
    RecyclerView mRvRoute;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mSwipeRefresh.setOnRefreshListener(this);
        // The click listener sits on the RecyclerView, not the adapter, so it keeps working each
        // time getMyRoute or showNoList swaps in a new adapter.
        mRvRoute.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The cast holds because RouteAdapter is typed on Route, so every item is a Route.
                Route route = (Route) adapter.getItem(position);
                getRouteDetail(route.getRouteId());
            }
        });
        // The decoration puts a gap above every row except the first.
        mRvRoute.addItemDecoration(new MyDecoration((int) getResources().getDimension(R.dimen.route_item_margin_top)));

        //已登录则加载行程，否则显示空列表
        if (checkLogin()) {
            // Null login info is handed on to the base class, and the override below then loads
            // page 1.
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        //退出登录后填入空列表，清除上一个用户的行程内容
        showNoList();
    }

    @Override
    protected void showLogin(LoginModel.Data loginInfo) {
        super.showLogin(loginInfo);
        getMyRoute();
    }

    /**
     * 获取行程详情
     */
    private void getRouteDetail(String routeId) {
        // Returns before any request is sent when the login check fails or the route id is empty.
        if (!checkLogin(true) || TextUtils.isEmpty(routeId)) {
            return;
        }
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(),
                getString(R.string.process_get_route_detail),
                new ApiCallback<RouteDetailModel>() {
                    @Override
                    protected void onApiCallback(
                            HttpResponse response,
                            RouteDetailModel model) {
                        super.onApiCallback(response, model);
                        // A failed HTTP response gets no toast here; only a successful response
                        // whose code is not OK shows the failure message.
                        if (response.isSuccessful()) {
                            if (model.code.equals(Config.API_CODE_OK)) {
                                Log.d(TAG, "点击单项后的结果为：" + model.getData().getR1_Phone() + " " + model.getData().getR2_biekNo() + " " +
                                        model.getData().getR3_RideTime() + " " + model.getData().getR4_Expense() + " " + model.getData().getR5_Distance() + " " + model.getData().getR6_Save() + " ");

                                RouteDetailModel.Data detailInfo = model.getData();

                                if (detailInfo != null) {
                                    Intent intent = new Intent(MyRouteActivity.this, RouteDetailActivity.class);
                                    // Putting the object in an Intent extra requires
                                    // RouteDetailModel.Data to be Serializable or Parcelable.
                                    intent.putExtra("detail",detailInfo);
                                    startActivity(intent);
                                }
                            } else {
                                toast(R.string.failed_get_route_detail);
                            }
                        }
                    }
                });
    }

    /**
     * Always asks for page 1 and replaces the whole adapter, so the first load and pull-to-refresh
     * both drop any pages added by load-more. Either an HTTP failure or a non-OK code falls back
     * to showNoList.
     */
    private void getMyRoute() {
        if (!checkLogin()) return;
        apiHelper.getMyRoute(userId, 1, getHttpUIDelegate(), getString(R.string.process_get_route),
                new ApiCallback<MyRouteModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, MyRouteModel model) {
                        super.onApiCallback(response, model);
                        if (response.isSuccessful()) {
                            if (model.code.equals(Config.API_CODE_OK)) {
                                // The paging info is stored before the adapter is built, so the
                                // load-more switch below sees this response's totals: a totalCount
                                // of 25 with pageSize 10 enables it, and 8 with 10 does not.
                                setPageInfo(model.getData().getPage());

                                mList = model.getData().getR1_RoutesList();

                                int baseTime = model.getData().getR2_BaseTime();
                                float perPrice = model.getData().getR3_Perpice();

                                ArrayList<Route> routes = getRouteList(mList, baseTime, perPrice);

                                // A new layout manager and adapter are created on every load
                                // instead of updating the existing ones.
                                mRvRoute.setLayoutManager(new LinearLayoutManager(MyRouteActivity.this));
                                mAdapter = new RouteAdapter(R.layout.layout_route_item, routes, MyRouteActivity.this);
                                mAdapter.setOnLoadMoreListener(MyRouteActivity.this);
                                mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                                mAdapter.setLoadMoreView(new CustomLoadMoreView());
                                // The adapter only shows the empty view when routes has no items.
                                mAdapter.setEmptyView(getEmptyView(getString(R.string.record_no_route)));
                                mRvRoute.setAdapter(mAdapter);
                            } else {
                                showNoList();
                            }
                        } else {
                            showNoList();
                        }
                    }
                });
    }

    /**
     * Installs an empty adapter set up like a loaded one so the empty-state view appears. It runs
     * on logout and on any failed first-page load. Load-more is enabled from whatever paging
     * values a previous load left behind.
     */
    private void showNoList() {
        Log.i(TAG, "showNoList: ");
        mRvRoute.setLayoutManager(new LinearLayoutManager(MyRouteActivity.this));
        mAdapter = new RouteAdapter(R.layout.layout_route_item, new ArrayList<Route>(), MyRouteActivity.this);
        mAdapter.setOnLoadMoreListener(MyRouteActivity.this);
        mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
        mAdapter.setLoadMoreView(new CustomLoadMoreView());
        mAdapter.setEmptyView(getEmptyView(getString(R.string.record_no_route)));
        mRvRoute.setAdapter(mAdapter);
    }

    private View getEmptyView(String errorMsg) {
        // Inflating against the RecyclerView's parent with attachToRoot false gives the view
        // proper layout params without adding it there; the adapter attaches it.
        View errorView = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvRoute.getParent(), false);
        TextView mTvMsg = errorView.findViewById(R.id.tv_msg);
        ImageView mIvIcon = errorView.findViewById(R.id.iv_empty);
        mIvIcon.setImageResource(R.drawable.no_xc);
        mTvMsg.setText(errorMsg);
        return errorView;
    }

    /**
     * Builds one Route per record and returns an empty list for a null input. If parsing throws,
     * any value not yet parsed stays 0 and the row is still added.
     */
    private ArrayList<Route> getRouteList(List<MyRouteModel.Data.R1_RoutesList> list, int baseTime, float perPrice) {
        // The format uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        ArrayList<Route> routes = new ArrayList<>();
        if (list == null) {
            return routes;
        }
        for (int i = 0; i < list.size(); i++) {
            String startText = list.get(i).getStartTime();
            String endText = list.get(i).getEndTime();

            long startSeconds = 0;
            long endSeconds = 0;
            try {
                startSeconds = Long.parseLong(startText);
                endSeconds = Long.parseLong(endText);
            } catch (NumberFormatException e) {
                Log.i(TAG, "getRouteList: " + e.getMessage());
            }
            String startTime = sdf.format(new Date(startSeconds * 1000)); //秒转为毫秒
            long rideSeconds = (endSeconds - startSeconds);
            int cutTime = 0;
            // The cost counts started baseTime blocks, rounded up. With rideSeconds=1900, baseTime=1800 and
            // perPrice=1.0, cutTime is 2 and cost is 2.0. A baseTime of 0 gives cost 0.
            if (baseTime != 0) cutTime = (int) rideSeconds / baseTime;
            if (baseTime != 0 && rideSeconds % baseTime != 0) cutTime += 1;
            double cost = (double) perPrice * cutTime;
            // For example, 125 seconds gives 2 whole minutes with a remainder of 5, so 3 minutes
            // are shown.
            int rideMinutes = (int) (rideSeconds / 60);//先除60，得到 该骑行时间 分钟 的整数部分
            if (rideSeconds % 60 != 0) {//endSeconds-startSeconds时间差除以60如果有余数的话，说明骑行时间不为整数分钟，整数部分自加1
                rideMinutes = rideMinutes + 1;//不足一分钟按1分钟算
            }
            // The "*" in each template string is replaced with the number. The cost goes through
            // String.valueOf(double), so a cost of 2 is shown as "2.0".
            routes.add(new Route(list.get(i).getRouteId(), list.get(i).getBikeNo(), startTime, getString(R.string.route_time).replace("*", String.valueOf(rideMinutes)), getString(R.string.route_cost).replace("*", String.valueOf(cost))));
        }
        return routes;
    }

    /**
     * 保存分页信息
     */
    private void setPageInfo(Page page) {
        // Expects a non-null page; every field is overwritten, including the current page index
        // used by load-more.
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    @Override
    public void onLoadMoreRequested() {
        // Pull-to-refresh is turned off so a refresh cannot rebuild the adapter during this step.
        // In both branches it is turned back on as soon as the request call or post returns.
        mSwipeRefresh.setEnabled(false);
        // With currentPage 2 of totalPage 3, page 3 is requested; at 3 of 3 the else branch ends
        // loading.
        if (mCurrentPage < mTotalPage) {
            apiHelper.getMyRoute(userId, (mCurrentPage + 1), getHttpUIDelegate(), "", new ApiCallback<MyRouteModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyRouteModel model) {
                    super.onApiCallback(response, model);
                    if (response.isSuccessful()) {
                        if (model.code.equals(Config.API_CODE_OK)) {
                            setPageInfo(model.getData().getPage());
                            List<MyRouteModel.Data.R1_RoutesList> list = model.getData().getR1_RoutesList();

                            int baseTime = model.getData().getR2_BaseTime();
                            float perPrice = model.getData().getR3_Perpice();

                            ArrayList<Route> routes = getRouteList(list, baseTime, perPrice);

                            // An empty page is treated as a failed load rather than the end of the
                            // list.
                            if (list != null && list.size() > 0) {
                                mAdapter.addData(routes);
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
            mSwipeRefresh.setEnabled(true);
        } else {
            // loadMoreEnd is posted through the RecyclerView with a one-second delay instead of
            // being called right away.
            mRvRoute.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden straight after the request starts, without waiting for the
        // response.
        getMyRoute();
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Gives every row except the one at layout position 0 a top offset, which spaces the rows
     * without a gap above the first.
     */
    private class MyDecoration extends RecyclerView.ItemDecoration {

        private int space;

        MyDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (parent.getChildLayoutPosition(view) != 0) {
                outRect.top = space;
            }
        }
    }

    /**
     * Binds each Route to the row's bike number, start time, ride time and cost text views.
     */
    private class RouteAdapter extends BaseQuickAdapter<Route, BaseRvViewHolder> {

        private int viewWidth;
        private int viewHeight;
        private int horizontal;

        RouteAdapter(int layoutResId, List data, Context context) {
            super(layoutResId, data);
            int width = new WindowInfo(context).getWidth();
            this.horizontal = (int) context.getResources().getDimension(R.dimen.route_item_margin_horizontal);
            // The width is the screen width minus both horizontal margins, and the height is 0.315
            // of that. For example, a 1080 screen with a 30 margin gives 1020 and 321.
            this.viewWidth = width - (horizontal * 2);
            this.viewHeight = (int) (viewWidth * 0.315);
        }

        @Override
        protected BaseRvViewHolder createBaseViewHolder(View view) {
            // Returns the project's holder type so convert can chain setText calls.
            return new BaseRvViewHolder(view);
        }

        @Override
        protected void convert(BaseRvViewHolder helper, Route item) {
            helper
                    .setText(R.id.tv_bikeno, item.getBikeNo())
                    .setText(R.id.tv_start_time, item.getStartTime())
                    .setText(R.id.tv_ride_time, item.getRideTime())
                    .setText(R.id.tv_cost, item.getCost());
        }
    }
}
