/*
 * Turns each credit-market request into one POST on a fixed path per operation and hands the
 * decoded reply model to the caller's callback. The list calls send an empty parameter set, while
 * the applications and the channel lookup fill HttpRequestParams with the given values. The
 * ApiHelper field can be replaced through setApiHelper, so later calls go through whichever helper
 * was set last.
 */
package com.obroro.baike.creditCard;

import com.obroro.baike.creditCard.data.netModel.BankChannelModel;
import com.obroro.baike.creditCard.data.netModel.BankSaveModel;
import com.obroro.baike.creditCard.data.netModel.CardDetailModel;
import com.obroro.baike.creditCard.data.netModel.CreditBankListModel;
import com.obroro.baike.creditCard.data.netModel.CreditLoanModel;
import com.obroro.baike.creditCard.data.netModel.LoanSaveModel;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.ApiHelper;
import com.obroro.baike.http.HttpRequestParams;
import com.obroro.baike.http.HttpUIDelegate;

import java.util.List;

/**
 * CreditApiHelper over the app's own HTTP layer: every call is posted through the screen's
 * ApiHelper (so the screen's cancelAll also cancels it), to the same server as the other calls.
 * The credit paths are open ones, sent without the login hmac. The text argument is the progress
 * message shown through the HttpUIDelegate.
 */
public class CreditHelper implements CreditApiHelper {

    /**
     * The bank and loan lists send no parameters; the path alone selects the data.
     */
    static final String PATH_BANK_LIST = "/credit/open/apply/card/bank";
    static final String PATH_LOAN_LIST = "/loan/open/loan/product/price";
    static final String PATH_BANK_CHANNEL = "/credit/open/apply/card/channel";
    /** The card detail is under this path followed by "/" and the channel id; a card application is posted to it. */
    static final String PATH_CARD = "/credit/open/apply/card";
    static final String PATH_LOAN_APPLY = "/loan/open/loan/apply";

    /**
     * Not final, because Injector.updateHelper replaces it when a screen resumes.
     */
    private ApiHelper apiHelper;

    public CreditHelper(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    /**
     * The URL a credit path is posted to, as Http builds it. CallerMaker looks makers up by this
     * exact string.
     */
    public static String getKey(String path) {
        // The path is appended as it is, without encoding, after the fixed query prefix.
        return "http://api.service.example/index.php?s=" + path;
    }

    /**
     * Package-private, so within this package it is Injector.updateHelper that rebinds the helper.
     */
    void setApiHelper(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    @Override
    public void getBankList(String msg, HttpUIDelegate uiDelegate, ApiCallback<CreditBankListModel> apiCallback) {
        apiHelper.post(PATH_BANK_LIST, new HttpRequestParams(), uiDelegate, msg, false,
                CreditBankListModel.class, apiCallback);
    }

    @Override
    public void getLoanList(String msg, HttpUIDelegate uiDelegate, ApiCallback<CreditLoanModel> apiCallback) {
        apiHelper.post(PATH_LOAN_LIST, new HttpRequestParams(), uiDelegate, msg, false,
                CreditLoanModel.class, apiCallback);
    }

    @Override
    public void saveBankCredit(String realName, String idCard, String mobile, long productId, long channel_id,
                               String smsCode, String channelType, String tip,
                               HttpUIDelegate uiDelegate, ApiCallback<BankSaveModel> apiCallback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("realName", realName);
        params.put("idCard", idCard);
        params.put("mobile", mobile);
        // The request form passes the station id as productId and the channel id as channel_id.
        params.put("productId", productId);
        params.put("channel_id", channel_id);
        params.put("smsCode", smsCode);
        // Passed through as given; the request form sends "card".
        params.put("channelType", channelType);
        apiHelper.post(PATH_CARD, params, uiDelegate, tip, false, BankSaveModel.class, apiCallback);
    }

    @Override
    public void getCardDetail(long locatedBankId, String tip, HttpUIDelegate uiDelegate, ApiCallback<CardDetailModel> apiCallback) {
        // The id becomes a path segment: id 42 posts to PATH_CARD + "/42" with an empty parameter
        // set.
        apiHelper.post(PATH_CARD + "/" + locatedBankId, new HttpRequestParams(), uiDelegate, tip, false,
                CardDetailModel.class, apiCallback);
    }

    @Override
    public void getBankChannel(List<Long> positions, int markType, String tip, HttpUIDelegate uiDelegate, ApiCallback<BankChannelModel> apiCallback) {
        HttpRequestParams params = new HttpRequestParams();
        // The whole id list is sent as one parameter, with markType beside it.
        params.put("positions", positions);
        params.put("markType", markType);
        apiHelper.post(PATH_BANK_CHANNEL, params, uiDelegate, tip, false, BankChannelModel.class, apiCallback);
    }

    @Override
    public void saveCreditRequest(String realName, String idCard, long productId, String tip, HttpUIDelegate uiDelegate, ApiCallback<LoanSaveModel> apiCallback) {
        HttpRequestParams params = new HttpRequestParams();
        params.put("realName", realName);
        params.put("idCard", idCard);
        // A loan application carries only these three values, with no phone or SMS code.
        params.put("productId", productId);
        apiHelper.post(PATH_LOAN_APPLY, params, uiDelegate, tip, false, LoanSaveModel.class, apiCallback);
    }
}
