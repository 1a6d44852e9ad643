/*
 * Shows the purchase result, naming the member level read from the MemberLevel extra. For a
 * dividend member (R1_Level "2"), it checks the bank info and, when no bank card is on file, adds
 * a SetBankFragment for entering one. initUi sets the text and only then calls showLogin or
 * showLogOut, so memberLevel is already set when showLogin reads it.
 */
package com.obroro.baike.controller.wallet;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.controller.Fragment.SetBankFragment;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BankInfoModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.WindowInfo;

import java.io.Serializable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.buy_card_result_activity)
public class BuyCardResultActivity extends BaseBackActivity {
    /**
     * Extra key for a Serializable MemberLevel. A missing value, or one that is not a MemberLevel,
     * falls back to the normal-member text and leaves memberLevel null.
     */
    public static String keyMemberLevel = "keyMemberLevel";
    private TextView tvBuyCardResult;
    private View ivBack;

    MemberLevel memberLevel;
    SetBankFragment setBankFragment;
    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.buy_card_result_color), false);
        int width = new WindowInfo(this).getWidth();
        // The success banner spans the full window width, with height 0.6 of it: a 1080 px window
        // gives a 648 px tall banner.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, (int) (width * 0.6));
        findViewById(R.id.layout_success).setLayoutParams(layoutParams);
        tvBuyCardResult = findViewById(R.id.buy_card_result);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // fragment设置银行卡信息
        setBankFragment = null;
        Intent intent = getIntent();
        String level = getString(R.string.normal_member);
        if (!intent.hasExtra(keyMemberLevel)) {
            tvBuyCardResult.setText(getString(R.string.buy_card_result).replace("*", level));
            if (checkLogin()) {showLogin(null);} else {showLogOut();}
            return;
        }
        Serializable serializableExtra = intent.getSerializableExtra(keyMemberLevel);
        if (serializableExtra == null || !(serializableExtra instanceof MemberLevel)) {
            tvBuyCardResult.setText(getString(R.string.buy_card_result).replace("*", level));
            if (checkLogin()) {showLogin(null);} else {showLogOut();}
            return;
        }
        memberLevel = (MemberLevel) serializableExtra;
        // Level "2" maps to the dividend member name and "1" to VIP; any other value keeps the
        // normal-member name.
        if ("2".equals(memberLevel.getR1_Level())) {
            level = getString(R.string.dividend_member);
        } else if ("1".equals(memberLevel.getR1_Level())) {
            level = getString(R.string.vip_member);
        }
        tvBuyCardResult.setText(getString(R.string.buy_card_result).replace("*", level));
        if (checkLogin()) {showLogin(null);} else {showLogOut();}
    }

    @Override
    protected void showLogin(LoginModel.Data data) {
        super.showLogin(data);
        // 分红会员,添加银行卡信息
        if (memberLevel != null && "2".equals(memberLevel.getR1_Level())) {
            // The callback stops when the call fails, the body is null, the code is not OK or a
            // bank card is already on file. It adds the fragment only when complete is false.
            apiHelper.getBank(userId, getHttpUIDelegate(), "", new ApiCallback<BankInfoModel>() {
                @Override
                public void onApiCallback(HttpResponse response, BankInfoModel data, boolean complete) {
                    super.onApiCallback(response, data, complete);
                    if (!response.isSuccessful()) {return;}
                    if (data == null) {return;}
                    if (!Config.API_CODE_OK.equals(data.code)) { return; }
                    if (data.getData() != null && !TextUtils.isEmpty(data.getData().getR1_BankCard())) {
                        return;
                    }
                    if (complete) {return;}
                    addFragment();
                }
            });
        }
    }

    /**
     * 添加设置银行卡界面
     */
    void addFragment() {
        // Hides the back arrow that initUi wired to finish().
        if (ivBack.getVisibility() == View.VISIBLE) {ivBack.setVisibility(View.GONE);}
        // The null check stops a repeated callback from adding a second fragment.
        if (setBankFragment == null) {
            // 分红会员
            setBankFragment = new SetBankFragment();
            // 不用现原银行信息
            setBankFragment.setGetBankInfo(false);
            setBankFragment.setResource(R.layout.layout_identify_set_bank);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.card_result_container, setBankFragment);
            // commitAllowingStateLoss does not throw if the activity state was already saved,
            // which can happen because this runs from a network callback.
            transaction.commitAllowingStateLoss();
        }
    }

}
