/*
 * Shows the member's yesterday and total dividend amounts and opens the dividend record screen.
 * The view is built once: both amounts start at 0.0, and the saved access token and user id decide
 * whether the user counts as logged in. Only a logged-in user has the amounts requested from the
 * server and keeps the record entry enabled. A successful reply replaces both amounts and keeps
 * the bonus data, so a later tap can pass it to the record screen. onAttach must run before
 * onCreateView, since it supplies the context and the HTTP UI delegate used for styling and
 * requests.
 */
package com.obroro.baike.controller.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.controller.membership.MembershipRecordActivity;
import com.obroro.baike.controller.membership.MembershipRecordActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.DefaultHttpUIDelegate;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BonusModel;
import com.obroro.baike.pref.UserPreferences;
import com.obroro.baike.util.Refer;

public class MemberCenterDividendFragment extends Fragment {
    final Refer<Toast> toast = new Refer<>();
    View mainView = null;
    private Context context;
    private TextView yesterdayValue;
    private TextView totalValue;
    private View dividendRecord;
    /**
     * Data from the last successful bonus reply. While it is null, the record screen opens without
     * it.
     */
    private BonusModel.BonusData bonusData;
    private ApiHelper apiHelper;
    String token;
    String userId;
    private HttpUIDelegate delegate;

    public MemberCenterDividendFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so a re-created view keeps the amounts already shown and does not
        // request them again.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.layout_member_center_dividend, null, true);
            yesterdayValue = (TextView) mainView.findViewById(R.id.tv_member_center_yesterday);
            totalValue = (TextView) mainView.findViewById(R.id.tv_member_center_total);
            dividendRecord = mainView.findViewById(R.id.dividend_record);
            dividendRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLogin()) {
                        goToBonusRecord();
                    }
                }
            });

            // Placeholder amounts, so the labels show before a server reply or without one.
            showAmount("0.0", yesterdayValue, getString(R.string.yesterday_dividend));
            showAmount("0.0", totalValue, getString(R.string.total_dividend));
            bonusData = null;
            apiHelper = new ApiHelper(context);
            UserPreferences userPreferences = new UserPreferences(getActivity().getApplicationContext());
            token = userPreferences.accessToken().get();
            userId = userPreferences.userId().get();
            // A logged-out user sees only the placeholders and cannot open the record.
            if (checkLogin()) {
                getBonus(userId);
            } else {
                dividendRecord.setEnabled(false);
            }

        }
        return mainView;
    }

    /**
     * Logged in means both the saved access token and the user id are non-empty.
     */
    boolean checkLogin() {
        return (!TextUtils.isEmpty(token)) && (!TextUtils.isEmpty(userId));
    }

    /**
     * Puts amount in place of every "*" in the template and styles the first occurrence of the
     * amount text with MemberCenterTextValue, e.g. "Total: * yuan" with "12.5" gives "Total: 12.5
     * yuan", styled from index 7 to 11. Does nothing if either string is empty, if the template
     * has no "*", or if no context has been attached yet.
     */
    void showAmount(String amount, TextView textView, String template) {
        if (TextUtils.isEmpty(amount) || TextUtils.isEmpty(template)) return;
        if (!template.contains("*")) return;
        if (context == null) return;
        String value = template.replace("*", amount);
        SpannableString spannableString = new SpannableString(value);
        int start = value.indexOf(amount);
        int end = amount.length() + start;
        spannableString.setSpan(new TextAppearanceSpan(context, R.style.MemberCenterTextValue), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    void goToBonusRecord() {
        Log.i("mTag", "goToBonusRecord: ");
        Activity activity = getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, MembershipRecordActivity_.class);
        if (bonusData != null) {
            intent.putExtra(MembershipRecordActivity.KEY_BONUS_DATA, bonusData);
        }
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A new delegate is made on each attach and bound to that context.
        delegate = new DefaultHttpUIDelegate(context, toast);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides any dialog the delegate still shows before dropping it.
        if (delegate != null) {
            delegate.hideDialog(null, "");
            delegate = null;
        }
    }

    void getBonus(String userId) {
        if (TextUtils.isEmpty(userId)) return;
        // The callback ignores cancelled calls, failed responses, a null model and any code other
        // than the OK code.
        apiHelper.getBonusInfo(userId, delegate, "", new ApiCallback<BonusModel>() {
            @Override
            public void onApiCallback(HttpResponse rsp, BonusModel bonusModel, boolean canceled) {
                super.onApiCallback(rsp, bonusModel, canceled);
                if (canceled) return;
                if (rsp.isSuccessful()) {
                    if (bonusModel == null) return;
                    if (Config.API_CODE_OK.equals(bonusModel.code)) {
                        // Amounts are floats rendered with String.valueOf, e.g. 3.5f shows as
                        // "3.5" and 12f as "12.0".
                        float nearNum = bonusModel.getData().getR4_nearNum();
                        float total = bonusModel.getData().getR3_AllBonuns();
                        bonusData = bonusModel.getData();
                        showAmount(String.valueOf(nearNum), yesterdayValue, getString(R.string.yesterday_dividend));
                        showAmount(String.valueOf(total), totalValue, getString(R.string.total_dividend));
                    }
                }
            }
        });
    }
}
