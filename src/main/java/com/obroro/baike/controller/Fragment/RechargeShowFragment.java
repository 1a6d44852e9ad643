/*
 * Shows a recharge summary by filling three text views from the host activity's launching Intent
 * once the view is inflated: the amount with a currency suffix, a styled title and a plain
 * description. The context saved in onAttach is used, with getActivity() as a fallback, and it is
 * cast to Activity so that getInfo can read its Intent. Each extra is optional, and a missing one
 * leaves its view as the layout defines it.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.baike.R;
import com.obroro.baike.controller.wallet.RechargeActivity;

public class RechargeShowFragment extends Fragment {
    private TextView rechargeTvAmount;
    private TextView rechargeTitle;
    private TextView rechargeDescription;
    private Context context;
    /**
     * Intent extra keys for the title, description and pay type; the amount uses
     * RechargeActivity.AMOUNT instead.
     */
    public static String keyTitle = "2";
    public static String keyDescription = "3";
    public static String keyPayType = "4";
    /**
     * A value of -1 means nothing was given; onCreateView resets both fields to -1 before reading
     * the Intent.
     */
    public float amount;
    public int type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_fragment_common_use, null,true);
        rechargeTvAmount = (TextView) v.findViewById(R.id.recharge_value);
        rechargeTitle = (TextView) v.findViewById(R.id.recharge_title);
        rechargeDescription = (TextView) v.findViewById(R.id.recharge_description);
        amount = -1;
        type = -1;

        // onAttach normally sets context before this runs. The fallback covers a null context, and
        // the cast assumes the host is an Activity.
        if (context==null) context = getActivity();
        getInfo((Activity) context);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void getInfo(final Activity activity){
        if (activity==null) return;
        Intent intent = activity.getIntent();
        if (intent.hasExtra(RechargeActivity.AMOUNT)) {
            try {
                // getFloatExtra returns the default of -1 when the extra is absent or not a float,
                // and the check below treats -1 as no amount, so an amount of exactly -1 is never
                // shown.
                amount = intent.getFloatExtra(RechargeActivity.AMOUNT, -1);
            } catch (NumberFormatException e) {
            }

            if (amount != -1) {
                // Float concatenation prints the value with a decimal, e.g. 50 becomes 50.0,
                // followed by the yuan string.
                rechargeTvAmount.setText(amount+ getString(R.string.yuan));
            }
        }

        if (intent.hasExtra(keyTitle)){
            String title = intent.getStringExtra(keyTitle);
            SpannableString spannableString=new SpannableString(title);
            // The whole title first gets the big size and color; the spans added later over a
            // parenthesized part override them there.
            spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.recharge_title_big)),0,title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.recharge_title_big_color)),0,title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Only the first '(' and the first ')' are used; for "Gold (30 days)" start is 5 and
            // end is 14, one past ')', because span ends are exclusive.
            if (title.contains("(")&&title.contains(")")){
                int start=title.indexOf("(");
                int end=title.indexOf(")")+1;
                spannableString.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.recharge_title_small)),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color2)),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            rechargeTitle.setText(spannableString);
        }

        if (intent.hasExtra(keyDescription)){
            rechargeDescription.setText(intent.getStringExtra(keyDescription));
        }

    };

}
