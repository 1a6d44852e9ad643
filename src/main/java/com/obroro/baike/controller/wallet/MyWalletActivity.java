/*
 * Shows the user's wallet screen: balance, coupon count, deposit amount and the number of days
 * left on a card bag. After the views are ready, initUI looks up the views and picks a member
 * level from the intent or the cache. It then hides the card bag row for dividend and VIP deposit
 * levels and, when logged in, calls showLogin(null) to load everything. The fields status,
 * refundType, balance, depositAmount and day are shared by the server callbacks, the mACache
 * entries "0", "refund_type" and "user_info", and onActivityResult, which copies back values
 * changed on child screens. onResume repeats the status query each time the screen returns to the
 * front.
 */
package com.obroro.baike.controller.wallet;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseActivity;
import com.obroro.baike.controller.my.MyCouponActivity_;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.CardInfoModel;
import com.obroro.baike.model.LoginModel;
import com.obroro.baike.model.MemberLevel;
import com.obroro.baike.model.UserInfoModel;
import com.obroro.baike.model.UserStatusModel;
import com.obroro.baike.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseActivity {

    /**
     * Request code for the deposit detail screen; onActivityResult tests it before the three
     * private codes, so it must not equal 0x1, 0x2 or 0x3.
     */
    public static int PAY_DEPOSITE;
    public static String keyDepositAmount = "keyDepositAmount";
    public static String keyMemberLevel = "keyMemberLevel";
    public static String RESULT_PAY_DEPOSIT = " RESULT_PAY_DEPOSIT";
    View layoutCardBag;

    @ViewById(R.id.tv_balance)
    TextView mTvBalance;

    /**
     * Looked up by findViewById in initUI, like mTvRefund and mTvCardBag, so these three are null
     * until the views exist.
     */
    TextView mCouponCount= null;
    TextView mTvRefund = null;
    TextView mTvCardBag = null;
    private String depositAmount;
    private String status = null;
    private String refundType = null;
    /**
     * Set to true when the parsed balance is zero or more and to false when it is negative; both
     * getUserStatus and getUserInfo write it.
     */
    private boolean canrefound = false;
    private String balance = null;
    /**
     * Request codes for the child screens; onActivityResult tells the results apart by these
     * values.
     */
    private int INTENT_GO_TO_CARD_BAG = 0x3;
    private int INTENT_GO_TO_BALANCE = 0x1;
    private int INTENT_GO_TO_COUPON = 0x2;
    /**
     * Days left on the card bag; -1 means not known yet, and getCardInfo only ever stores positive
     * values.
     */
    int day = -1;
    MemberLevel memberLevel = null;

    @Override
    protected void showLogOut() {
        super.showLogOut();
        mCouponCount.setText(R.string.default_coupon);
        mTvBalance.setText(R.string.balance_default_value);
        mTvCardBag.setText(R.string.card_bag_default_value);
        mTvRefund.setText(R.string.deposit_default_value);
        status = null;
        refundType = null;
        balance = null;
        depositAmount = null;
    }

    @Override
    protected void showLogin(LoginModel.Data data) {

        super.showLogin(data);
        // The getUserStatus callback also assigns status and refundType, so whichever assignment
        // runs last decides their values.
        getUserStatus(userId);
        getCardInfo(userId);
        getMyCoupon();
        if ( data == null ){

            // Without login data, status falls back to the value that getUserStatus cached under
            // key "0".
            status = mACache.getAsString("0");
            refundType = mACache.getAsString("refund_type");

            }else {

            // Here refundType is read from the cache only when the certification is "1"; otherwise
            // it keeps its previous value.
            this.status = data.getR3_Certification();
            if ("1".equals(this.status)){
                refundType = mACache.getAsString("refund_type");
            }

        }
        // A cached balance avoids a request. When the object or its money is null, the info is
        // fetched with mark 1; a non-null but empty money leaves the view untouched.
        UserInfoModel.Data user_info = (UserInfoModel.Data) mACache.getAsObject("user_info");
        if (user_info != null && user_info.getR2_Money() != null){
            if (!TextUtils.isEmpty(user_info.getR2_Money())){
                mTvBalance.setText(user_info.getR2_Money());
                mTvBalance.append(getString(R.string.yuan));
            }
        }else {
            getUserInfo(1);
        }


    }

    private String logPath = "  MyWalletAcitvity";

    void showCardBag(int days) {
        // Every "*" in the template is replaced, so with days = 5 each "*" becomes "5".
        mTvCardBag.setText(getString(R.string.card_bag_state_left).replace("*", String.valueOf(days)));
    }

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this , getResources().getColor(
                android.R.color.white), true);
        mTvRefund = (TextView) findViewById(R.id.deposit_amount);
        mTvCardBag = (TextView) findViewById(R.id.card_bag_time);
        mCouponCount = (TextView) findViewById(R.id.tv_coupon_count);
        TextView statement =(TextView) findViewById(R.id.tv_card_bag) ;
        layoutCardBag = findViewById(R.id.layout_card_bag);
        layoutCardBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCardBag();
            }
        });

        Intent intent = getIntent();
        // An explicit extra takes precedence over the level cached under "MEMBER_LEVEL".
        if (intent.hasExtra(MyWalletActivity.keyMemberLevel)){
            memberLevel =(MemberLevel) intent.getSerializableExtra(MyWalletActivity.keyMemberLevel);
        }else {
            memberLevel =(MemberLevel) (mACache.getAsObject("MEMBER_LEVEL"));
        }
        // Dividend and VIP deposit levels get no card bag row; getUserStatus repeats this check
        // with the level reported by the server.
        if ( memberLevel != null && (RechargeActivity.TYPE_DIVIDEND_DEPOSIT.equals(memberLevel.getR1_Level())
                || RechargeActivity.TYPE_VIP_DEPOSIT.equals(memberLevel.getR1_Level()))){
            layoutCardBag.setVisibility(View.GONE);
        }
        initCardBagStatement(statement);
        if (checkLogin()) {
            showLogin(null);
        }

        // Cleared after showLogin; the deposit amount is then filled by the getUserStatus callback
        // or by a deposit screen result.
        depositAmount=null;
    }



    public void initCardBagStatement(TextView tvCardBagStatement ){

        // All three spans cover the whole statement: red, half the text size and slightly narrowed
        // horizontally, appended after two spaces to the text already in the view.
        SpannableString sp = new SpannableString(getString(R.string.card_bag_statement));
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.card_bag_text_red)), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(0.5f), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ScaleXSpan(0.962f), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCardBagStatement.append("  ");
        tvCardBagStatement.append(sp);

    }

    /**
     * Makes no request; it only shows the count cached under "coupon_size", so an empty cache
     * leaves the default text.
     */
    private void getMyCoupon() {

        if (checkLogin()){
            String coupon_size = mACache.getAsString("coupon_size");
            if ( !TextUtils.isEmpty(coupon_size) ){
                mCouponCount.setText(coupon_size);
                mCouponCount.append(getString(R.string.coupon_piece));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for an empty token here, while getUserStatus itself only rejects a null token or
        // a null userId.
        if (!TextUtils.isEmpty(userPreferences.accessToken().get())) {

             getUserStatus(userId);

        }
    }

    @Click({R.id.layout_balance, R.id.layout_coupon, R.id.layout_deposit ,R.id.iv_back})
    void onClick(View view) {

        // Each row opens a child screen for a result; the coupon screen is started inline with
        // request code 0x2.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_balance:
                goToBalance();
                break;
            case R.id.layout_coupon:
                Intent intent = new Intent(this, MyCouponActivity_.class);
                startActivityForResult(intent ,INTENT_GO_TO_COUPON);
                break;
            case R.id.layout_deposit:
                goToDeposit();
                break;
            default:
                break;
        }
    }

    private  void goToCardBag(){
        Intent it = new Intent(MyWalletActivity.this, CardBagActivity_.class);
        // The remaining days are passed only when a positive value is known; otherwise the card
        // bag screen gets no extra.
        if (day > 0) it.putExtra(CardBagActivity.keyCardSituation, day);
        startActivityForResult(it , INTENT_GO_TO_CARD_BAG);

    }

    private void goToBalance(){
        Intent it = new Intent(MyWalletActivity.this, BalanceActivity_.class);
        startActivityForResult(it ,INTENT_GO_TO_BALANCE) ;
    }

    private void goToDeposit() {

        Intent it = new Intent(MyWalletActivity.this,
                DepositDetailActivity_.class);

        // The member level and the deposit amount are forwarded only when known, so the detail
        // screen may receive neither.
        if (memberLevel!=null){
            it.putExtra(MyWalletActivity.keyMemberLevel, memberLevel);
        }

        if (!TextUtils.isEmpty(depositAmount)){
            it.putExtra(MyWalletActivity.keyDepositAmount,depositAmount);
        }
        startActivityForResult(it , PAY_DEPOSITE);
    }

    private void getUserStatus(String userId) {
        // Returns quietly when there is no token or no userId, so logged-out users trigger no
        // query.
        if (userPreferences.accessToken().getOr(null) == null || userId == null) {
            return;
        }
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel resultModel) {
                super.onApiCallback(response, resultModel);
                if (!response.isSuccessful()) {
                    return;
                }
                if (resultModel == null) {
                    return;
                }
                String code = resultModel.code;
                // Only an OK code updates the fields, the cache and the views; any other code
                // changes nothing here.
                if (code.equals(Config.API_CODE_OK)) {
                    //得到账户状态
                    status = resultModel.getData().getR1_Status();
                    refundType = resultModel.getData().getR2_RefundType();
                    balance = resultModel.getData().getR3_Balance();
                    // Zero or a positive balance counts as refundable. When the balance is missing
                    // or not a number, the earlier canrefound value is kept.
                    try {
                        float f = Float.parseFloat(balance);
                        if (f >= 0) {
                            canrefound = true;
                        } else {
                            canrefound = false;
                        }
                    } catch (NumberFormatException | NullPointerException ex) {
                        // Only the class name is logged; canrefound keeps its earlier value.
                        Log.e("mTag", getClass().getSimpleName() + "     ");
                    }

                    // Stores status under "0" for showLogin, and writes the new balance into the
                    // cached user info so the next showLogin can show it without a request.
                    mACache.put("0", status);
                    UserInfoModel.Data data = (UserInfoModel.Data) mACache.getAsObject("user_info");
                    if (data != null) {
                        data.setR2_Money(balance);
                        mACache.put("user_info",data);
                    }
                    mTvBalance.setText(balance) ;
                    mTvBalance.append(getString(R.string.yuan));


                    depositAmount = resultModel.getData().getR7_Foregift();
                    // With status "3" or "2", the cached refund type is dropped and the deposit
                    // amount is shown. Otherwise the refund type is cached and picks the text: "2"
                    // shows the amount, "3" deposit_return, "1" no_verify, and "0" or any other
                    // value leaves the text as it was.
                    if (status.equals("3") ||status.equals("2")) {

                        mACache.remove("refund_type");;
                        mTvRefund.setText(depositAmount) ;
                        mTvRefund.append(getString(R.string.yuan));

                    } else {
                        // 记录退款类型
                        mACache.put("refund_type",refundType);
                        if ("2".equals(refundType)) {
                            mTvRefund.setText(depositAmount);
                            mTvRefund.append(getString(R.string.yuan));
                        } else if ("3".equals(refundType)) {
                            mTvRefund.setText(getString(R.string.deposit_return));


                        } else if ("1".equals(refundType)) {
                            mTvRefund.setText(getString(R.string.no_verify));

                        } else if ("0".equals(refundType)) {
                        }

                    }

                // Hides the card bag row when the server reports a dividend or VIP deposit level,
                // even if initUI had left it visible.
                if ( RechargeActivity.TYPE_DIVIDEND_DEPOSIT.equals(resultModel.getData().getR10_UserLevel()) ||
                        RechargeActivity.TYPE_VIP_DEPOSIT.equals(resultModel.getData().getR10_UserLevel())) {

                    if (layoutCardBag.getVisibility() == View.VISIBLE) {
                        layoutCardBag.setVisibility(View.GONE);
                    }
                 }

                }
            }
        });
    }

    /**
     * Only a card with status 1 is counted. Times are Unix seconds, and days are counted from the
     * later of now and the card's start. For example, now = 1,000,000, start = 900,000 and end =
     * 1,259,200 give 259,200 / 86,400 = 3 days.
     */
    void getCardInfo(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        apiHelper.getCardInfo(userId, getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<CardInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CardInfoModel resultModel) {
                super.onApiCallback(response, resultModel);
                if (!response.isSuccessful()) {
                    return;
                }
                if (resultModel == null) {
                    return;
                }
                String code = resultModel.getCode();
                if (Config.API_CODE_OK.equals(code) && 1 == resultModel.getData().getStatus()) {
                    CardInfoModel.DataBean data = resultModel.getData();
                    String end = data.getInfo().getCardend();
                    long curTime = System.currentTimeMillis() / 1000;
                    String start = data.getInfo().getCardstart();
                    long countStart = curTime > Long.parseLong(start) ? curTime : Long.parseLong(start);
                    // Integer division drops part days, so 1.9 days left gives 1.
                    int day = (int) ((Long.parseLong(end) - countStart) / 60 / 60 / 24);

                    // An expired card or one with under a day left changes neither the field nor
                    // the text.
                    if (day <= 0) {
                        return;
                    }
                    MyWalletActivity.this.day = day;
                    showCardBag(day);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A deposit result replaces the shown amount only when it carries "foregift".
        if (requestCode == PAY_DEPOSITE) {
            if (resultCode == Activity.RESULT_OK) {

                if (data.hasExtra("foregift")){
                    depositAmount = data.getStringExtra("foregift");
                    mTvRefund.setText(data.getStringExtra("foregift"));
                    mTvRefund.append(getString(R.string.yuan));
                }

            }
        }
        else if (requestCode == INTENT_GO_TO_COUPON){
                if (resultCode == Activity.RESULT_OK) {
                    // setCouponCount shows the bare count without the coupon_piece suffix that
                    // getMyCoupon appends.
                    String couponCount = data.getStringExtra("count");
                    if (!TextUtils.isEmpty(couponCount)){
                        setCouponCount(couponCount);
                    }
                }
        }
        else if (requestCode == INTENT_GO_TO_BALANCE){
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The balance and the refund type are replaced only when the returned value
                    // differs from the current one, and the refund type is checked only when a
                    // "status" extra is present.
                    if (data.hasExtra("balance") && (balance == null || !balance.equals(data.getStringExtra("balance")))) {
                        balance = data.getStringExtra("balance") ;
                        setBalance(balance);
                    }
                    if (data.hasExtra("status")) {
                        if ( status == null || !status.equals(data.getStringExtra("status")) ){
                            this.status =  data.getStringExtra("status");

                        }
                            if ( data.hasExtra("refund_type")&& (refundType==null|| !refundType.equals(data.getStringExtra("refund_type"))) ){
                                refundType = data.getStringExtra("refund_type");
                                setRefundType(refundType);
                            }

                     }

                }

            }
        }

        else if (requestCode == INTENT_GO_TO_CARD_BAG){
            if (resultCode == Activity.RESULT_OK) {
                // This log uses the EventBus tag rather than this class's own tag.
                android.util.Log.i(EventBus.TAG, "onActivityResult: get card bag info");
                if (data == null ) return;
                if (data.hasExtra(CardBagActivity.keyCardSituation)) {
                    // The card bag text is updated only for a positive day count.
                    int leftDay = data.getIntExtra(CardBagActivity.keyCardSituation, 0);
                     if ( leftDay > 0 ){
                        showCardBag(leftDay);
                     }
                }
            }
        }
    }

    /**
     * Only refund type "3" changes the text; other values leave the previous text in place.
     */
    private void setRefundType(String refundType) {
        if ("3".equals(refundType)) {
            mTvRefund.setText(getString(R.string.deposit_return));
        }
    }

    private void setBalance(String balance) {

        mTvBalance.setText(balance);
        mTvBalance.append(getString(R.string.yuan));

    }

    /**
     * An empty count is ignored, so the previous text stays.
     */
    private void setCouponCount(String couponCount) {
        if (!TextUtils.isEmpty(couponCount))
            mCouponCount.setText(couponCount);
    }


    /**
     * Fills userId from preferences when it is missing and gives up without a userId, a UI
     * delegate or a token. On an OK code it caches the whole user info, and with mark 1 it also
     * shows the balance and sets canrefound.
     */
    private void getUserInfo(final int mark) {

        if (userId==null){
            userId = userPreferences.userId().get();
        }
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        String accessToken = userPreferences.accessToken().get();
        if (userId == null || uiDelegate == null || accessToken == null)
            return;
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel resultModel) {
                super.onApiCallback(response, resultModel);
                if (!response.isSuccessful()) {
                    return;
                }
                if (resultModel == null) {
                    return;
                }
                String code = resultModel.code;
                if (code.equals(Config.API_CODE_OK)) {
                    UserInfoModel.Data data = resultModel.getData();

                    mACache.put("user_info",data);
                    String money = data.getR2_Money();
                    // The only caller shown passes mark 1, from showLogin.
                    if (mark == 1) {


                        // Without money the balance view and canrefound stay as they were.
                        if (!TextUtils.isEmpty(data.getR2_Money())){
                            mTvBalance.setText(data.getR2_Money());
                            mTvBalance.append(getString(R.string.yuan));

                            float f = Float.parseFloat(money);
                            if (f >= 0) {
                                canrefound = true;
                            } else {
                                canrefound = false;
                            }
                        }
                    }
                }
            }


        });
    }
}
