/*
 * Turns a tap on a bank row of the RecyclerView into a launch of BankChannelActivity_. It fetches
 * the row's bank id and name from an IBankIdGetter by adapter position and passes them in a bundle
 * nested under KEY_BUNDLE. setBankIdGetter must be called before the first click, otherwise
 * solveClick throws.
 */
package com.obroro.baike.creditCard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obroro.baike.creditCard.views.CardClickListener;

public class BankCardClickListener extends CardClickListener {
    final String TAG = "BankCardClickListener";
    final boolean showLog = false;

    private IBankIdGetter bankIdGetter;


    public BankCardClickListener(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition may be RecyclerView.NO_POSITION (-1) for a row being removed; that
        // value reaches the getter unchanged.
        int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
        solveClick(position);
    }

    @Override
    protected void solveClick(int position) {
        if (bankIdGetter == null) {
            throw new RuntimeException("IBankIdGetter not set");
        }

        long bankId = bankIdGetter.getBankId(position);
        Intent intent = new Intent(recyclerView.getContext(), BankChannelActivity_.class);
        Bundle bundle = new Bundle(2);
        bundle.putLong(BankChannelActivity.KEY_CHANNEL_ID, bankId);

        String bankName = bankIdGetter.getBankName(position);
        // A null or empty name becomes a fallback label, and the suffix is added in every case, so
        // the activity's title always ends with it.
        if (TextUtils.isEmpty(bankName)) {
            bankName = "未知银行";
        }
        bankName += "信用卡";
        bundle.putString(BankChannelActivity.KEY_BANK_NAME, bankName);

        // Nested under KEY_BUNDLE because BankChannelActivity.getBundle reads the id and name only
        // from that inner bundle.
        intent.putExtra(BankChannelActivity.KEY_BUNDLE, bundle);

        recyclerView.getContext().startActivity(intent);
    }

    public void setBankIdGetter(IBankIdGetter bankIdGetter) {
        this.bankIdGetter = bankIdGetter;
    }
}
