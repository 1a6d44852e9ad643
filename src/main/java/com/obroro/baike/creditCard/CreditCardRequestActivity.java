/*
 * Collects an applicant's name, ID card number, phone and SMS code and sends either a card or a
 * loan application through the credit helper. initUi reads the channel and station ids from the
 * intent bundle and creates the helper over the screen's ApiHelper, and onResume binds that helper
 * to it again each time the screen returns. sendCode requests an SMS code with a time-based
 * signature. submit checks the fields in order and stops at the first bad one, choosing the loan
 * call when no station id was passed. Both applications share one reply handler.
 */
package com.obroro.baike.creditCard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.obroro.baike.Config;
import com.obroro.baike.R;
import com.obroro.baike.common.BaseBackActivity;
import com.obroro.baike.creditCard.data.netModel.BankSaveModel;
import com.obroro.baike.creditCard.data.netModel.LoanSaveModel;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.core.HttpResponse;
import com.obroro.baike.model.BaseDTOModel;
import com.obroro.baike.util.MD5;
import com.obroro.baike.util.StatusUtil;
import com.obroro.baike.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Card application form, opened from CardDetailActivity with a bundle under KEY_BUNDLE holding
 * KEY_CHANNEL_ID and, for a bank's card, KEY_STATION_ID. A card application sends name, ID card
 * number, phone and SMS code through CreditApiHelper.saveBankCredit; a loan application (no station
 * id) sends name and ID card number with the loan product's id through saveCreditRequest.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_credit_card_request)
public class CreditCardRequestActivity extends BaseBackActivity {

    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_STATION_ID = "station_id";
    public static final String KEY_BUNDLE = "bundle";

    @ViewById(R.id.et_request_name)
    EditText etName;
    @ViewById(R.id.et_request_id_card)
    EditText etIdCard;
    @ViewById(R.id.et_request_mobile)
    EditText etMobile;
    @ViewById(R.id.et_request_code)
    EditText etCode;

    /**
     * Created in initUi and used by submit; onResume rebinds it only once it exists.
     */
    protected CreditApiHelper helper;
    /** -1 until read from the bundle. */
    protected long channelId = -1;
    /** -1 when no station id was passed (a loan product). */
    protected long stationId = -1;

    @AfterViews
    void initUi() {
        StatusUtil.setStatus(this, 0xFFFFFFFF, true);
        Bundle bundle = getIntent().getBundleExtra(KEY_BUNDLE);
        if (bundle != null) {
            // A missing key gives -1, so a bundle without a channel id leaves submit refusing to
            // send.
            channelId = bundle.getLong(KEY_CHANNEL_ID, -1L);
            stationId = bundle.getLong(KEY_STATION_ID, -1L);
        }
        // The helper posts through the base screen's apiHelper, so that helper's requests belong
        // to this screen.
        helper = Injector.getApiHelper(apiHelper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while the helper has not been created yet.
        if (helper != null)
            Injector.updateHelper(apiHelper, helper);
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.credit_request_title);
    }

    @Click(R.id.tv_request_send_code)
    void sendCode() {
        String phone = etMobile.getText().toString().trim();
        // Only 11-digit numbers that also pass StringUtils.checkMobileNO are accepted.
        if (phone.length() != 11 || !StringUtils.checkMobileNO(phone)) {
            toast(R.string.credit_request_bad_mobile);
            return;
        }
        // Signed the same way as the login screen's code request.
        String time = String.valueOf(System.currentTimeMillis());
        // The signed text is the phone followed by the last and the third-from-last digit of the
        // millisecond time: a time ending in 4567 signs phone + "7" + "5".
        char a = time.charAt(time.length() - 1);
        char b = time.charAt(time.length() - 3);
        String sign = MD5.md5Php(phone + String.valueOf(a) + String.valueOf(b));
        apiHelper.sendCode(phone, time, sign, getHttpUIDelegate(), getString(R.string.credit_request_sending_code),
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                        super.onApiCallback(response, model);
                        // A failed request or an empty body ends here without a toast of its own,
                        // after the base callback has run.
                        if (!response.isSuccessful() || model == null) {
                            return;
                        }
                        // Only API_CODE_OK counts as sent; any other code shows the server's
                        // message.
                        if (Config.API_CODE_OK.equals(model.code)) {
                            toast(R.string.credit_request_code_sent);
                        } else {
                            toast(model.codeMsg);
                        }
                    }
                });
    }

    @Click(R.id.btn_request_submit)
    void submit() {
        // -1 means the bundle never supplied a channel id.
        if (channelId == -1) {
            toast("还未获取参数！");
            return;
        }
        String name = etName.getText().toString().trim();
        String idCard = etIdCard.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            toast(R.string.credit_request_no_name);
            return;
        }
        // Only the length is checked: 15 or 18 characters pass.
        if (idCard.length() != 15 && idCard.length() != 18) {
            toast(R.string.credit_request_bad_id_card);
            return;
        }
        // Same phone rule as sendCode.
        if (mobile.length() != 11 || !StringUtils.checkMobileNO(mobile)) {
            toast(R.string.credit_request_bad_mobile);
            return;
        }
        if (TextUtils.isEmpty(code)) {
            toast(R.string.credit_request_no_code);
            return;
        }
        // A loan application sends only name, ID card number and channelId (as the product id);
        // the phone and code are checked above but not sent.
        if (stationId == -1) {
            helper.saveCreditRequest(name, idCard, channelId, getString(R.string.credit_request_submitting),
                    getHttpUIDelegate(), saveCallback());
            return;
        }
        // Card application: stationId goes out as productId and channelId as channel_id, with the
        // fixed channel type "card".
        helper.saveBankCredit(name, idCard, mobile, stationId, channelId, code,
                "card", getString(R.string.credit_request_submitting), getHttpUIDelegate(),
                saveCallback());
    }

    /** The answer to either application: done closes the form, otherwise its message is shown. */
    private <T extends LoanSaveModel> ApiCallback<T> saveCallback() {
        // The type parameter lets one handler serve both applications, since it only reads the
        // status and message declared on LoanSaveModel.
        return new ApiCallback<T>() {
            @Override
            protected void onApiCallback(HttpResponse response, T model) {
                super.onApiCallback(response, model);
                // A transport failure or an empty body gets the generic failure toast.
                if (!response.isSuccessful() || model == null) {
                    toast(R.string.credit_request_failed);
                    return;
                }
                // Status 200 inside the body means the application was accepted; the form then
                // closes.
                if (model.getStatus() == 200) {
                    toast(R.string.credit_request_done);
                    finish();
                } else {
                    toast(model.getMessage());
                }
            }
        };
    }
}
