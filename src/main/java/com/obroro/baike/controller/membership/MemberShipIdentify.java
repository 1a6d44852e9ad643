/*
 * Lists the membership deposit tiers and starts payment for the tier the user picks. After the
 * views are bound, initUI marks the phone view selected. It enables the id-card view from a cached
 * refund type and then asks the server for the deposit amounts. The answer's three amounts are
 * merged into three rows built from string resources and shown in a RecyclerView. A tap on a row's
 * pay button opens the recharge screen with that tier's type, labels and amount. When that screen
 * returns success, this one closes and passes RESULT_OK to its own caller.
 */
package com.obroro.baike.controller.membership;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.Fragment.RechargeShowFragment;
import com.obroro.baike.controller.membership.deposit.DepositModel;
import com.obroro.baike.controller.wallet.MyWalletActivity;
import com.obroro.baike.controller.wallet.RechargeActivity;
import com.obroro.baike.controller.wallet.RechargeActivity_;
import com.obroro.baike.creditCard.Injector;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_membership_verify)
public class MemberShipIdentify extends BaseBackActivity {

    /**
     * Assigned in initUI and only read when the deposit answer arrives, so the list can be built
     * only after initUI has looked it up.
     */
    RecyclerView recyclerView;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        View phone = findViewById(R.id.identify_phone);
        View member = findViewById(R.id.identify_member);
        View idCard = findViewById(R.id.identify_id_card);
        recyclerView = (RecyclerView) findViewById(R.id.rv_member_identify);
        // Only the phone view is shown as selected; the member view is explicitly cleared.
        phone.setSelected(true);
        member.setSelected(false);
        // Comparing with the constant first means a missing cached value disables the id-card view
        // instead of failing.
        if ("3".equals(mACache.getAsString("refund_type"))) {
            idCard.setEnabled(true);
        } else {
            idCard.setEnabled(false);
        }

        // Called last so that recyclerView is already set when the answer builds the rows.
        getDeposits();
    }

    protected void getDeposits() {
        // The three amounts are read in the fixed order normal, VIP, bonus, which is the same
        // index order as the types array and the string arrays in initMemberShipDescription.
        apiHelper.getDeposit(userId, "正在获取押金", getHttpUIDelegate(), new ApiCallback<DepositModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, DepositModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    // A non-OK code shows the server's message and leaves the list unbuilt; a
                    // failed response or empty body does nothing beyond the super call.
                    if (data.code.equals(Config.API_CODE_OK)) {
                        String[] values = new String[3];
                        values[0] = data.getNormalGift();
                        values[1] = data.getVipGift();
                        values[2] = data.getBonusGift();
                        initMemberShipDescription(recyclerView, values);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * Builds one row per title entry, reading values, types, extra and description by the same
     * index, so each string array must hold no more than three entries, in the order normal, VIP,
     * bonus.
     */
    private void initMemberShipDescription(final RecyclerView recyclerView, String[] values) {
        String[] title = getResources().getStringArray(R.array.member_identify_title);
        String[] extra = getResources().getStringArray(R.array.member_identify_extra);
        String[] description = getResources().getStringArray(R.array.member_identify_description);

        String[] types = new String[3];
        types[0] = RechargeActivity.TYPE_MEMBER_DEPOSIT;
        types[1] = RechargeActivity.TYPE_VIP_DEPOSIT;
        types[2] = RechargeActivity.TYPE_DIVIDEND_DEPOSIT;
        List<MemberInfoEntity> list = new ArrayList<>(3);
        for (int i = 0; i < title.length; i++) {
            MemberInfoEntity entity = new MemberInfoEntity();
            // Each "*" in the title becomes the amount: a title "Deposit * yuan" with value "99"
            // becomes "Deposit 99 yuan", and the adapter later finds "99" in it to colour it.
            entity.title = title[i].replace("*", values[i]);
            entity.extra = extra[i];
            entity.value = values[i];
            entity.description = description[i];
            entity.type = types[i];
            list.add(entity);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The callback receives the tapped row's entity and turns its type and amount into a
        // recharge request.
        recyclerView.setAdapter(new MemberShipIdentifyAdapter(this, list, new IClickCallBack() {
            @Override
            public void onClick(MemberInfoEntity item) {
                Log.i("mTag", "onClick: amount " + item.value + " member type :" + item.type);
                // A tier whose amount is zero or below stops here with an exception, before any
                // intent is built; one whose amount is not a number opens nothing.
                try {
                    if (Double.parseDouble(item.value) <= 0) throw new RuntimeException("error entity value ");
                } catch (NumberFormatException e) {
                    return;
                }
                if (TextUtils.isEmpty(item.value) || TextUtils.isEmpty(item.type))
                    throw new RuntimeException(" error value : " + item.value + " error type " + item.type);
                Intent intent = new Intent(MemberShipIdentify.this, RechargeActivity_.class);
                intent.putExtra(RechargeShowFragment.keyPayType, item.type);
                String titleText, title, description;

                // Dividend and VIP types get their own labels; any other type, including the
                // member deposit, falls through to the deposit labels.
                if (RechargeActivity.TYPE_DIVIDEND_DEPOSIT.equals(item.type)) {
                    titleText = getString(R.string.recharge_dividend_pay);
                    title = getString(R.string.recharge_dividend_pay_title);
                    description = getString(R.string.recharge_dividend_pay_description);
                } else if (RechargeActivity.TYPE_VIP_DEPOSIT.equals(item.type)) {
                    titleText = getString(R.string.recharge_vip_pay);
                    title = getString(R.string.recharge_vip_pay_title);
                    description = getString(R.string.recharge_vip_pay_description);
                } else {
                    titleText = getString(R.string.recharge_deposit_pay);
                    title = getString(R.string.recharge_deposit_pay_title);
                    description = getString(R.string.recharge_deposit_pay_description);
                }
                intent.putExtra(RechargeActivity.TITLE_TEXT, titleText);
                intent.putExtra(RechargeShowFragment.keyTitle, title);
                intent.putExtra(RechargeShowFragment.keyDescription, description);
                // The amount goes to the recharge screen as a float; if it does not parse, the
                // error is only logged and nothing opens.
                try {
                    float value = Float.parseFloat(item.value);
                    intent.putExtra(RechargeActivity.AMOUNT, value);
                    // The request code is how onActivityResult recognises the payment's answer.
                    startActivityForResult(intent, MyWalletActivity.PAY_DEPOSITE);
                } catch (NumberFormatException e) {
                    Log.e("mTag", getClass().getSimpleName() + "     value error when number format ");
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to this request closes the screen; a cancelled or other result
        // leaves it open so another tier can be chosen.
        if (requestCode == MyWalletActivity.PAY_DEPOSITE && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Binds each entity to an item view, colours the amount inside the title, shrinks the extra
     * text and forwards pay-button taps to the callback.
     */
    private class MemberShipIdentifyAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private LayoutInflater inflater;
        private List<MemberInfoEntity> list;
        private IClickCallBack clickCallBack;
        private int valueColor;

        MemberShipIdentifyAdapter(Context context, List<MemberInfoEntity> list, IClickCallBack callBack) {
            super();
            Log.i("mTag", "MemberShipIdentifyAdapter: list size " + list.size());
            inflater = LayoutInflater.from(context);
            this.list = list;
            this.clickCallBack = callBack;
            // The highlight colour is read once here rather than on every bind.
            valueColor = context.getResources().getColor(R.color.app_style);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder(inflater.inflate(R.layout.item_member_identify, null));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final MemberInfoEntity info = list.get(position);
            Log.i("mTag", "onBindViewHolder: ");
            SpannableString title = new SpannableString(info.title);
            // Only the first occurrence is coloured: for the title "Pay 99, get 99" and value
            // "99", indexOf gives 4, so the span covers indexes 4 to 6, end exclusive.
            if (info.title.contains(info.value)) {
                int start = info.title.indexOf(info.value);
                title.setSpan(new ForegroundColorSpan(valueColor), start, start + info.value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // An empty extra is skipped because contains("") is always true; otherwise its first
            // occurrence is drawn at 70% size in normal style.
            if (!TextUtils.isEmpty(info.extra) && info.title.contains(info.extra)) {
                int start = info.title.indexOf(info.extra);
                title.setSpan(new RelativeSizeSpan(0.7f), start, start + info.extra.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(new StyleSpan(Typeface.NORMAL), start, start + info.extra.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.setText(R.id.item_identify_title, title);
            holder.setText(R.id.item_identify_description, info.description);
            Injector.wrapShow(info.description, MemberShipIdentify.class.getSimpleName(), (TextView) holder.getView(R.id.item_identify_description));

            // A fresh listener is set on every bind so a recycled view reports the entity it shows
            // now, not the one it was created for.
            holder.getView(R.id.item_identify_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallBack != null) clickCallBack.onClick(info);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }
    }

    private interface IClickCallBack {
        void onClick(MemberInfoEntity item);
    }

    /**
     * One row: value is the raw amount string from the server, type is the recharge type key, and
     * title already has the amount substituted.
     */
    private class MemberInfoEntity {
        String title, extra, value, description, type;
    }

}
