/*
 * Shows the purchasable membership cards in a two-column grid, loaded from the card-list API, and
 * lets the user pick one before opening PayCardActivity_ for it. initUi wires the views, resets
 * the selection and then calls requestDisplayInfo, whose callback gives the same list to both the
 * list field and the adapter. A tap in the adapter reports the position and month count back
 * through IClick into selectedPosition and selectedDescription, which the confirm button reads. A
 * successful payment result is passed on unchanged to this screen's caller, and then the screen
 * finishes.
 */
package com.obroro.baike.controller.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.CardListModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.util.StatusUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 购买会员卡列表
 * 购买会员卡信息展示: 会员卡时长，价钱
 * {@link #requestDisplayInfo()}
 */
@EActivity(R.layout.activity_buy_card)
public class BuyCardActivity extends BaseBackActivity {
    RecyclerView rvCardInfo;
    TextView tvCardDescription;
    // 列表数据
    MyAdapter adapter = null;
    /**
     * Stays null until the card-list request succeeds, and grid items only exist after that. A
     * position reported by a tap therefore indexes into this same list.
     */
    List<CardListModel.DataBean> list;
    // 选项参数
    int selectedPosition;
    /**
     * A selectedPosition of -1 or a null selectedDescription means no card is picked. The adapter
     * callback sets both together.
     */
    String selectedDescription;
    // 购买
    int requestPay = 0;
    @AfterViews
    void initUi() {
        // 系统状态
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        // 根据屏幕宽度等比例显示 card view
        rvCardInfo = findViewById(R.id.rv_buy_card);
        // Sizes the card banner with the helper shared with CardBagActivity: window width minus
        // both side margins, and 0.47 of that width as height.
        CardBagActivity.initCardSize(findViewById(R.id.buy_card_card_view), this);
        // 描述
        tvCardDescription = findViewById(R.id.buy_card_description);
        TextView tvBuyCardDescription = findViewById(R.id.buy_card_description);
        initBuyCardDescription(tvBuyCardDescription);
        // 支付跳转
        findViewById(R.id.buy_card_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no card tapped yet, only a toast is shown and nothing is launched.
                if (selectedPosition == -1 || selectedDescription == null) {
                    toast(R.string.subhead_buy_card);
                    return;
                }
                // selectedDescription carries the month count as a string (day / 30), not the
                // label shown in the grid. The result returns to onActivityResult under
                // requestPay.
                startActivityForResult(new Intent(BuyCardActivity.this, PayCardActivity_.class)
                .putExtra(PayCardActivity.keyDescription, selectedDescription)
                        .putExtra(PayCardActivity.keyPrice, list.get(selectedPosition).getPrice())
                        .putExtra(PayCardActivity.keyOrderId, list.get(selectedPosition).getId()), requestPay);
            }
        });
        // 2列
        rvCardInfo.setLayoutManager(new GridLayoutManager(this, 2));
        // Gaps come in pixels from the dimens. With 2 columns, only the right column gets a left
        // gap, and every row after the first gets a top gap.
        rvCardInfo.addItemDecoration(new MyDecoration(2
                , (int) getResources().getDimension(R.dimen.buy_card_verical), (int) getResources().getDimension(R.dimen.buy_card_horizontal)));
        adapter = new MyAdapter(this);
        adapter.setCallBack(new IClick() {
            @Override
            public void onClick(int position, String description) {
                selectedPosition = position;
                selectedDescription = description;
            }
        });
        rvCardInfo.setAdapter(adapter);
        // init
        list = null;
        // Starts with nothing picked, so the confirm button only toasts until an item is tapped.
        selectedPosition = -1;
        selectedDescription = null;
        // 网络请求
        requestDisplayInfo();
    }

    /**
     * Styles the string in two parts split at its first line break. BuyCardTextFirst covers the
     * text before the first "\n", and BuyCardTextSecond covers the rest, from that break to the
     * end. With no line break, split[0] is the whole string, so the second span is empty and all
     * the text uses the first style.
     */
    private void initBuyCardDescription(TextView tvBuyCardDescription) {
        String s = getString(R.string.buy_card_description);
        String[] split = s.split("\n");
        if (split.length == 2) {
            Log.i("mTag", "initBuyCardDescription: " + split[0] + "*" + split[1]);
        } else {
            Log.i("mTag", "initBuyCardDescription: " + split[0]);
        }
        SpannableString spannableString = new SpannableString(s);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.BuyCardTextFirst), 0, split[0].length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.BuyCardTextSecond), split[0].length(),
                spannableString.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvBuyCardDescription.setText(spannableString);
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
    }

    /**
     * Loads the card options behind a loading indicator. Nothing changes on a failed response or a
     * null body. A non-OK code only toasts the server's message.
     */
    private void requestDisplayInfo() {
        apiHelper.getCardList(getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<CardListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CardListModel data) {
                super.onApiCallback(response, data);
                if (!response.isSuccessful()) {return;}
                if (data == null) {return;}
                if (!Config.API_CODE_OK.equals(data.getCode())) {
                    toast(data.getCodeMsg());
                    return;
                }
                list = data.getData();
                adapter.setList(list);
                adapter.setList(list);
            }
        });
    }

    @Override
    protected void showLogOut() {
        super.showLogOut();
    }

    /**
     * 点选购买卡项
     * {@link #initUi()}
     */
    interface IClick {
        /**
         * 选择卡项回调
         * @param selected 卡项位置index
         * @param numberDescription 月数描述
         */
        void onClick(int selected, String numberDescription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, the pay screen's intent is forwarded as this screen's result, and
        // CardBagActivity reads the remaining days from it. Any other result keeps this screen
        // open.
        if (requestCode == requestPay) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * 列表间距
     */
    private static class MyDecoration extends RecyclerView.ItemDecoration {
        private int col;
        private int verticalSpace;
        private int horizontalSpace;

        /**
         * A col of 0 returns early and leaves all three fields at 0.
         */
        MyDecoration(int col, int verticalSpace, int horizontalSpace) {
            if (col == 0) {return;}
            this.col = col;
            this.verticalSpace = verticalSpace;
            this.horizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // This is the adapter position, so the grid row is i / col and the column is i % col.
            int i = parent.getChildLayoutPosition(view);
            // 第一行以下加上边距，非第一列加左边距
            if (i >= col) {
                outRect.top = verticalSpace;
            }
            // The condition holds only for first-column items, since (i + 1) % col == 1 means i %
            // col == 0. With col 2, items 0 and 2 get no left gap, items 1 and 3 get
            // horizontalSpace, and items 2 and 3 also get the top gap.
            if ((i == 0 || i >= col) && (i + 1) % col == 1) {
                return;
            }
            outRect.left = horizontalSpace;
        }
    }

    /**
     * 点选购买卡项
     * {@link #initUi()}
     */
    private static class MyAdapter extends RecyclerView.Adapter {
        Context context;
        LayoutInflater inflater;
        List<CardListModel.DataBean> list;
        /**
         * Index of the highlighted item, -1 until an item is tapped; setList does not reset it.
         */
        int selected;
        /**
         * card_time template; its "*" is replaced by the month count at bind time.
         */
        String timeDescription;
        String payUnit;
        IClick callBack;

        MyAdapter(Context context) {
            this.selected = -1;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.callBack = null;
            this.timeDescription = context.getString(R.string.card_time);
            this.payUnit = context.getString(R.string.currency);
        }

        public void setCallBack(IClick callBack) {
            this.callBack = callBack;
        }

        public void setList(List<CardListModel.DataBean> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item root's layout_ attributes are not applied.
            return new MyViewHolder(inflater.inflate(R.layout.item_buy_card, null));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            CardListModel.DataBean dataBean = list.get(position);
            int parsed;
            // A non-numeric day value is rethrown as a RuntimeException, so binding that item
            // fails.
            try {
                parsed = Integer.parseInt(dataBean.getDay());
            } catch (NumberFormatException e) {
                throw new RuntimeException("number format e from service day");
            }
            // Months come from integer division: day "90" gives 3, "45" gives 1, and anything
            // under 30 gives 0.
            final String timeString = timeDescription.replace("*", String.valueOf(parsed / 30));
            final String numberDescription = String.valueOf(parsed / 30);
            final String priceString = payUnit + dataBean.getPrice();
            MyViewHolder viewHolder = (MyViewHolder) holder;
            viewHolder.setData(timeString , priceString);
            // Both branches set the selected state on the item and both texts, because a recycled
            // holder keeps whatever state it last had.
            if (selected == position) {
                holder.itemView.setSelected(true);
                viewHolder.tvPrice.setSelected(true);
                viewHolder.tvTime.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
                viewHolder.tvPrice.setSelected(false);
                viewHolder.tvTime.setSelected(false);
            }

            // The listener uses the position captured at bind time. After a tap,
            // notifyDataSetChanged rebinds every item, which clears the old highlight, sets the
            // new one and refreshes each listener's position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callBack != null) {callBack.onClick(position, numberDescription);}
                    selected = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero before any list arrives, so the grid stays empty until
            // requestDisplayInfo succeeds.
            return list == null ? 0 : list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvPrice;
            TextView tvTime;
            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                tvPrice = itemView.findViewById(R.id.tv_card_price);
                tvTime = itemView.findViewById(R.id.tv_card_time);
            }
            void setData(String timeString, String priceString) {
                // If either value is null, both texts are left unchanged.
                if (timeString == null || priceString == null) { return; }
                tvTime.setText(timeString);
                tvPrice.setText(priceString);
            }
        }
    }

}
