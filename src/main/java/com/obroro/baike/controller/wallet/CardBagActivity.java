/*
 * Shows the membership card with its remaining days, a list of statement texts and a button that
 * opens BuyCardActivity_. The button is enabled in showLogin and disabled in showLogOut, one of
 * which checkLogin picks at the end of initUi. Remaining days come from an int extra under
 * keyCardSituation: first from the launching intent on login, later from a successful purchase
 * result. The latest value is kept in day and returned to the caller when leaving, but only if it
 * is positive.
 */
package com.obroro.baike.controller.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.common.quickadapter.BaseViewHolder;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.util.DisplayUtil;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 会员卡
 * 显示会员卡情况，购买卡
 * {@link #initUi()} 设置卡界面
 * {@link #initRecyclerView(RecyclerView)} 设置声明列表
 *
 * {@link #onClick(View)} 跳转购买界面
 *
 */
@EActivity(R.layout.activity_card_bag)
public class CardBagActivity extends BaseBackActivity {
    // 会员卡剩余天数
    private int day = -1;
    // 购买
    View cardBagAction;
    // 状态信息
    private TextView tvCardStatus;
    /**
     * onActivityResult only reads results returned under this code.
     */
    final int requestBuy = 0;
    /**
     * Extra key for the int remaining-day count, used for both incoming intents and the result
     * sent back.
     */
    public static String keyCardSituation = "3";
    @AfterViews
    void initUi() {
        // 系统状态
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        RelativeLayout relativeLayout = findViewById(R.id.card_bag_card);
        // 声明列表
        RecyclerView recyclerView = findViewById(R.id.card_bag_recycler_view);
        // 购买
        cardBagAction = findViewById(R.id.bt_card_bag_action);
        // 卡信息
        tvCardStatus = findViewById_(R.id.tv_card_bag_status);
        // The activity itself is the listener, and onClick filters clicks by the button's id.
        cardBagAction.setOnClickListener(this);
        // card view 的宽高由窗口宽度决定
        initCardSize(relativeLayout, this);
        // 声明列表
        initRecyclerView(recyclerView);
        // 登录
        if (checkLogin()) {showLogin(null);} else {showLogOut();}
    }

    private void initRecyclerView(RecyclerView recyclerView) {
        // 垂直列表
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Adds a 10 dp gap above every statement except the first.
        recyclerView.addItemDecoration(new RecyclerViewDecoration(DisplayUtil.dip2px(this, 10f)));
        RecyclerViewAdapter recyclerviewAdapter = new RecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerviewAdapter);
    }

    /**
     * 设置 card view 宽高，宽度为窗口宽度减去左右边距，高度为宽度的 0.47 倍
     * {@link #initUi()}
     * @param relativeLayout card view
     */
    public static void initCardSize(View relativeLayout, Context context) {
        WindowInfo windowInfo = new WindowInfo(context);
        int width = windowInfo.getWidth();
        // 减去左右边距
        width = (int) (width - context.getResources().getDimension(R.dimen.card_bag_card_horizontal) * 2);
        // FrameLayout params are set, which suits a view whose parent is a FrameLayout. Example: a
        // 1080 px window with a 30 px margin dimen gives 1080 - 60 = 1020 px wide and (int)(1020 *
        // 0.47) = 479 px tall.
        relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width * 0.47)));
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        cardBagAction.setEnabled(true);
        Intent intent = getIntent();
        // Without the day extra on the launching intent, the status text is left as it is.
        if (intent.hasExtra(keyCardSituation)) {
            showCardInfo(intent);
        }
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
        cardBagAction.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == cardBagAction.getId()) {
            goToCardList();
        }
    }

    @Override
    protected void back() {
        // Only a positive day count is set as the result. While day is still -1 or 0, no result is
        // set here. It is set before finishing, or it never reaches the caller.
        if (day > 0) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(keyCardSituation, day));
        }
        super.back();
    }

    @Override
    public void onBackPressed() {
        // Same rule as back(): only a positive day count is returned.
        if (day > 0) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(keyCardSituation, day));
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestBuy) {
            // data is BuyCardActivity's forwarded payment intent. If it lacks the day extra,
            // showCardInfo changes nothing.
            if (resultCode == Activity.RESULT_OK) {showCardInfo(data);}
        }
    }

    /**
     * 跳转购买界面
     * {@link #onClick(View)}
     */
    private void goToCardList() {
        startActivityForResult(new Intent(this, BuyCardActivity_.class), requestBuy);
    }

    /**
     * 显示会员卡剩余天数
     */
    private void showCardInfo(Intent intent) {
        if (intent == null) {return;}
        if (intent.hasExtra(keyCardSituation)) {
            // The default 0 applies only if the extra is not an int. A day of 0 shows in the text
            // but is not returned by back().
            day = intent.getIntExtra(keyCardSituation, 0);
            Log.i("mTag", "initCardSituation: show card situation " + day);
            tvCardStatus.setText(getString(R.string.card_bag_state_left).replace("*", String.valueOf(day)));
        }
    }

    /**
     * 显示会员有关说明
     * {@link #initUi()} 设置声明列表
     */
    private static class RecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private LayoutInflater inflater;
        private Context context;
        private String[] statement;
        RecyclerViewAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // One row per string in card_bag_statement; getItemCount returns the array's length.
            this.statement = context.getResources().getStringArray(R.array.card_bag_statement);
            this.context = context;
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BaseViewHolder(context, inflater.inflate(R.layout.item_card_bag_statement, null));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            if (position >= statement.length) {return;}
            holder.setText(R.id.tv_card_bag_statement, statement[position]);
        }

        @Override
        public int getItemCount() {
            return statement.length;
        }
    }

    /**
     * 声明列表间距
     * {@link #initUi()}设置声明列表
     */
    private static class RecyclerViewDecoration extends RecyclerView.ItemDecoration {
        private int space;
        RecyclerViewDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the first row gets no top gap.
            if (parent.getChildLayoutPosition(view) == 0) {return;}
            outRect.top = space;
        }
    }

}
