/*
 * Shows the signed-in user's deposit refund records in a pull-to-refresh list, with a title-bar
 * link to a web page that explains the refund process. After the views are bound, initUI checks
 * the login state. A logged-in user triggers getMsg, which requests the records and passes a
 * non-empty list to dealList. A logged-out user, or any failed, rejected or empty response, gets
 * showNoMsg instead, which installs a fresh adapter with an empty-state view. The public static
 * RefundDetailAdapter binds expense and pay entries as well as refund ones, and it exposes
 * getEmptyView as a static helper.
 */
package com.obroro.baike.controller.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.socialize.utils.DeviceConfig;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.baike.controller.my.UserGuideActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.ExpenseModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.PayModel;
import com.obroro.baike.model.RefundDetailModel;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.TimeUtils;
import com.obroro.baike.util.WindowInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_refund_detail)
public class RefundDetailActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    @ViewById(R.id.list_refund)
    RecyclerView mListRefund;
    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    /**
     * Null until the first list or empty state is shown; dealList reuses it once set, while
     * showNoMsg always replaces it.
     */
    private RefundDetailAdapter adapter = null;
    private Class<RefundDetailModel> dataClass;
    private String TAG = "mTag RefundDetail ";

    /**
     * Runs after view injection, so mListRefund and swipeRefresh are non-null here.
     * showLogin(null) passes no login data; the override below forwards it to the base class and
     * then fetches records.
     */
    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(android.R.color.white), true);
        RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.layout_title_bar);
        addTextView(title_bar);

        // A 15.7dp gap between items, converted to pixels for the current screen density.
        mListRefund.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(this, 15.7f)));
        swipeRefresh.setOnRefreshListener(this);
        if (checkLogin()) {
            showLogin(null);
        } else {
            showLogOut();
        }
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        // Type 0 selects the refund-specific empty message in showNoMsg.
        showNoMsg(0);
    }

    @Override
    protected void showLogin(LoginModel.Data loginData) {
        super.showLogin(loginData);
        getMsg();
    }

    /**
     * 向标题栏添加退款说明控件
     */
    private void addTextView(RelativeLayout relativeLayout) {
        TextView tvStatement = new TextView(this);
        tvStatement.setText(getString(R.string.tag_refund_statement));
        tvStatement.setTextColor(getResources().getColor(R.color.red_package_color));
        // The one-argument setTextSize takes scaled pixels (sp); the 0.97 horizontal scale narrows
        // the glyphs slightly.
        tvStatement.setTextSize(15.36f);
        tvStatement.setScaleX(0.97f);
        // Anchored to the title bar's right edge, vertically centred, and inset 16dp from the end.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMarginEnd(DisplayUtil.dip2px(this, 16f));
        tvStatement.setLayoutParams(params);
        tvStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRefundStatement();
            }
        });
        relativeLayout.addView(tvStatement);
    }

    /**
     * 跳转到退款流程页面
     */
    private void goToRefundStatement() {
        skipToWeb(Config.return_deposite_way, getString(R.string.tag_refund_statement));
    }

    /**
     * 跳转到H5页面
     *
     * @param data  页面文件参数
     * @param title 标题
     */
    private void skipToWeb(String data, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        // The page is chosen by the file query parameter, and data is appended without URL
        // encoding, so it must already be a valid query value.
        intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + data);
        intent.putExtra("title", title);
        startActivity(intent);

    }


    /**
     * The first element's class picks the empty-state text, so objects must hold at least one item
     * when the adapter is created, or get(0) throws IndexOutOfBoundsException; getMsg calls this
     * only with a non-empty list.
     */
    void dealList(List<Object> objects) {
        // The adapter is built only once. While one exists, its rows are replaced by these.
        if (adapter == null) {
            mListRefund.setLayoutManager(new LinearLayoutManager(this));
            adapter = new RefundDetailAdapter(R.layout.refund_item, objects, this);
            if (objects.get(0) instanceof RefundDetailModel.Data) {
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_refund_detail), R.drawable.detail_empty, this));
            }else if (objects.get(0) instanceof ExpenseModel.Data) {
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_expense_detail), R.drawable.detail_empty, this));
            }else if (objects.get(0) instanceof PayModel.Data) {
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_pay_detail), R.drawable.detail_empty, this));
            }
            mListRefund.setAdapter(adapter);
        } else {
            // setNewData replaces the adapter's backing list with objects and redraws the whole
            // list.
            adapter.setNewData(objects);
        }
    }


    /**
     * 刷新无数据时
     *
     * @param listType 0 代表退款详情 1代表消费 2 代表充值
     */
    private void showNoMsg(int listType) {
        // Always builds a new, empty adapter and drops any earlier one, so a later dealList call
        // fills this adapter through setNewData instead of creating another.
        mListRefund.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RefundDetailAdapter(R.layout.refund_item, new ArrayList<>(), this);
        switch (listType) {
            case 0:
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_refund_detail), R.drawable.detail_empty, this));
                break;
            case 1:
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_expense_detail), R.drawable.detail_empty, this));
                break;
            case 2:
                adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(),
                        getString(R.string.record_no_pay_detail), R.drawable.detail_empty, this));
                break;
            // Any other type leaves the adapter without an empty view.
            default:
        }
        mListRefund.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        getMsg();
        // The spinner stops as soon as the request has been started, not when its response
        // arrives.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Does nothing until the base class holds both a token and a userId. apiHelper is created on
     * first use from DeviceConfig.context and kept for later calls. Every non-empty successful
     * list goes to dealList, and every other outcome goes to showNoMsg(0).
     */
    private void getMsg() {
        if (token == null || userId == null)
            return;
        if (apiHelper == null) {
            apiHelper = new ApiHelper(DeviceConfig.context);
        }
        apiHelper.getDepositDetail(userId, 1, getHttpUIDelegate(), getString(R.string.getting_refund_detail), new ApiCallback<RefundDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RefundDetailModel refundDetailModel) {
                super.onApiCallback(response, refundDetailModel);
                if (response.isSuccessful() && refundDetailModel != null) {
                    // A response that succeeds at the HTTP level can still carry a business error
                    // code; its codeMsg is toasted before the empty state is shown.
                    if (Config.API_CODE_OK.equals(refundDetailModel.code)) {
                        if (refundDetailModel.getData().getR1_DetailList() != null && refundDetailModel.getData().getR1_DetailList().size() > 0) {
                            // The typed beans are copied into a List<Object> because the shared
                            // adapter takes items of several record types.
                            List<Object> objects = new ArrayList<>(refundDetailModel.getData().getR1_DetailList().size());
                            objects.addAll(refundDetailModel.getData().getR1_DetailList());
                            dealList(objects);
                        } else if (refundDetailModel.getData().getR1_DetailList() == null || refundDetailModel.getData().getR1_DetailList().size() == 0) {
                            showNoMsg(0);
                        }
                    } else {
                        toast(refundDetailModel.codeMsg);
                        showNoMsg(0);
                    }
                } else {
                    showNoMsg(0);
                }


            }
        });

    }

    /**
     * Each item's row is bound according to its bean class, tested with instanceof; an item of any
     * other class leaves the row untouched.
     */
    public static class RefundDetailAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {
        /**
         * -1 means the size is unknown. The two-argument constructor leaves these values unset,
         * and convert then keeps the layout's own row size.
         */
        private int width = -1;
        private int refundDetailHeight = -1;
        private int margin;

        public RefundDetailAdapter(int layoutResId, List<Object> data) {
            super(layoutResId, data);
        }

        /**
         * Example: on a window 1080px wide with a 20px wallet_margin, rows are 1080 - 40 = 1040px
         * wide and (int)(1080 * 0.27) = 291px high.
         */
        public RefundDetailAdapter(int layoutResId, List<Object> data, Context context) {
            super(layoutResId, data);
            int windowWidth = new WindowInfo(context).getWidth();
            margin = (int) context.getResources().getDimension(R.dimen.wallet_margin);
            this.width = windowWidth - margin * 2;
            refundDetailHeight = (int) (windowWidth * 0.27);
        }

        private static int getDepositStatus(String type) {
            // "3" is a deposit paid; "4" and, as getStatement labels them, all other types are
            // refunds.
            switch (type) {
                case "3":
                    return R.string.deposit_status1;
                case "4":
                    return R.string.deposit_status2;

            }
            return R.string.deposit_status2;
        }

        /**
         * Inflates the empty-state layout with attachToRoot false, so parent only supplies layout
         * params, then sets the picture and the message.
         */
        public static View getEmptyView(ViewGroup parent, String text, int resId, Activity activity) {
            View errorView = activity.getLayoutInflater().inflate(R.layout.layout_credit_empty_view, parent, false);
            TextView textView = (TextView) errorView.findViewById(R.id.tv_msg);
            ImageView imageView = (ImageView) errorView.findViewById(R.id.iv_empty);
            imageView.setImageResource(resId);
            textView.setText(text);
            return errorView;
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {

            // A null row fails with an explicit NullPointerException instead of falling silently
            // through the type checks below.
            if (item == null) {
                throw new NullPointerException("model is null ");
            }


            final RefundDetailModel.Data.R1DetailListBean bean;
            if ((item instanceof RefundDetailModel.Data.R1DetailListBean)) {
                // Only refund rows get the fixed size computed in the constructor; expense and pay
                // rows keep the size set by the layout.
                if (width > 0 && refundDetailHeight > 0) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, refundDetailHeight);
                    helper.convertView.setLayoutParams(layoutParams);
                }
                bean = (RefundDetailModel.Data.R1DetailListBean) item;
                // getPayTime holds epoch seconds as a string, hence the multiplication by 1000 to
                // get milliseconds. A non-numeric value makes parseLong throw
                // NumberFormatException. Formatting uses the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                helper.setText(R.id.tv_action, getStatement(bean.getType(), bean.getPayment()))
                        .setText(R.id.action_time, format.format(Long.parseLong(bean.getPayTime()) * 1000))
                        .setText(R.id.tv_refund_value, "¥" + bean.getAmount())
                        .setText(R.id.action_extra, getDepositStatus(bean.getType()));
            } else if (item instanceof ExpenseModel.Data.R1DetailListBean) {
                ExpenseModel.Data.R1DetailListBean dataBean = (ExpenseModel.Data.R1DetailListBean) item;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                helper.getConvertView().setTag(dataBean.getLogid());
                // addtime is also in seconds; longtime is parsed as an int and turned into a
                // duration string by TimeUtils.parseTime.
                helper.setText(R.id.riding_date, format.format(Long.parseLong(dataBean.getAddtime()) * 1000))
                        .setText(R.id.bike_num, "自行车编号 : " + dataBean.getBasenum())
                        .setText(R.id.riding_time, "骑行时长: " + TimeUtils.parseTime(Integer.parseInt(dataBean.getLongtime())))
                        .setText(R.id.riding_cost, "骑行花费: " + dataBean.getNum() + "元");
            } else if (item instanceof PayModel.Data.R1DetailListBean) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                PayModel.Data.R1DetailListBean dataBean = (PayModel.Data.R1DetailListBean) item;
                helper.setText(R.id.tv_action, getPayPathway(dataBean.getPayment(), dataBean.getType()))
                        .setText(R.id.action_time, format.format(Long.parseLong(dataBean.getPayTime()) * 1000))
                        .setText(R.id.tv_refund_value, "¥" + dataBean.getAmount());
            }

        }

        /**
         * The top-up is labelled by type first, and only for type "1" by payment channel as well.
         * Unknown codes fall back to a label that carries the raw values: type "7" with payment
         * "0" gives "其它充值 type :7 payment : 0". A null type throws NullPointerException at the
         * switch.
         */
        private String getPayPathway(String payment, String type) {
            switch (type) {
                case "1":
                    switch (payment) {
                        case "0":
                            return "微信充值";
                        case "1":
                            return "支付宝充值";
                        case "2":
                            return "系统充值";
                        case "3":
                            return "微信APP充值";
                    }
                    return "其它充值 type: 1 payment: " + payment;
                case "5":
                    return "平台充值";
                case "6":
                    return "红包";
                case "9":
                    return "充值赠送";


            }
            return "其它充值 type :" + type + " payment : " + payment;
        }

        /**
         * Type "3" reads as a top-up from the channel and every other type as a refund to it. For
         * example, type "4" with payment "1" gives "退款至支付宝", and an unknown payment gives the "其它"
         * suffix.
         */
        private String getStatement(String type, String payment) {

            String state;
            if ("3".equals(type)) {
                state = "充值自";
            } else {
                state = "退款至";
            }
            switch (payment) {
                case "0":
                    return state + "微信";
                case "1":
                    return state + "支付宝";
                case "2":
                    return state + "系统";
                case "3":
                    return state + "微信APP";

            }

            return state + "其它";
        }

    }

}
