/*
 * Declares the credit-card network calls: fetching the bank and loan lists, card detail and bank
 * channels, and saving a bank-card application or a loan request. Each call takes a display text,
 * an HttpUIDelegate and a typed ApiCallback that receives the parsed model.
 */
package com.obroro.baike.creditCard;

import com.obroro.baike.creditCard.data.netModel.BankChannelModel;
import com.obroro.baike.creditCard.data.netModel.BankSaveModel;
import com.obroro.baike.creditCard.data.netModel.CardDetailModel;
import com.obroro.baike.creditCard.data.netModel.CreditBankListModel;
import com.obroro.baike.creditCard.data.netModel.CreditLoanModel;
import com.obroro.baike.creditCard.data.netModel.LoanSaveModel;
import com.obroro.baike.http.ApiCallback;
import com.obroro.baike.http.HttpUIDelegate;

import java.util.List;

public interface CreditApiHelper {

    void getBankList(String msg, HttpUIDelegate uiDelegate, ApiCallback<CreditBankListModel> apiCallback);

    void getLoanList(String msg, HttpUIDelegate uiDelegate, ApiCallback<CreditLoanModel> apiCallback);

    /**
     * Takes the applicant's identity and contact fields plus an SMS code as strings and the
     * product and channel as long ids. It reports the outcome as a BankSaveModel.
     */
    void saveBankCredit(String realName, String idCard,
                        String mobile, long productId, long channel_id,
                        String smsCode, String channelType, String tip,
                        HttpUIDelegate uiDelegate, ApiCallback<BankSaveModel> apiCallback);

    void getCardDetail(long locatedBankId, String tip, HttpUIDelegate uiDelegate, ApiCallback<CardDetailModel> apiCallback);

    void getBankChannel(List<Long> positions, int markType, String tip, HttpUIDelegate uiDelegate, ApiCallback<BankChannelModel> apiCallback);

    void saveCreditRequest(String realName, String idCard, long productId, String tip, HttpUIDelegate uiDelegate, ApiCallback<LoanSaveModel> apiCallback);
}
