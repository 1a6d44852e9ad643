/*
 * Builds the two lists of IMarketList from models: the bank list from CreditBankListModel and the
 * loan list from CreditLoanModel. The result of each model is copied into a new ArrayList, and a
 * null result gives an empty list.
 */
package com.obroro.baike.creditCard.data;

import com.obroro.baike.creditCard.data.netModel.CreditBankListModel;
import com.obroro.baike.creditCard.data.netModel.CreditLoanModel;

import java.util.ArrayList;
import java.util.List;

public class MarketList implements IMarketList {
    private ArrayList<BankCard> bankList;
    private ArrayList<NetCard> netList;

    /**
     * A null model leaves its list null, so that list's getter returns null until the matching
     * setData is called.
     */
    public MarketList(CreditBankListModel bankListModel, CreditLoanModel netListModel) {
        if (bankListModel != null)
            initData(bankListModel);
        if (netListModel != null)
            initData(netListModel);
    }

    private void initData(CreditLoanModel model) {
        ArrayList<CreditLoanModel.LoanCard> result = (ArrayList<CreditLoanModel.LoanCard>) model.getResult();
        if (result != null) {
            netList = new ArrayList<>(result.size());
            // LoanCard entries are stored as NetCard, so LoanCard must be a NetCard subtype for
            // this to compile.
            netList.addAll(result);
        } else {
            netList = new ArrayList<NetCard>();
        }
    }

    private void initData(CreditBankListModel model) {
        ArrayList<CreditBankListModel.CardModel> result = (ArrayList<CreditBankListModel.CardModel>) model.getResult();
        if (result != null) {
            bankList = new ArrayList<>(result.size());
            bankList.addAll(result);
        } else {
            bankList = new ArrayList<BankCard>();
        }
    }

    /**
     * Replaces the bank list with a fresh copy, so earlier entries are dropped rather than merged.
     */
    public void setData(CreditBankListModel model) {
        initData(model);
    }

    public void setData(CreditLoanModel model) {
        initData(model);
    }

    @Override
    public List<BankCard> getBankList() {
        return bankList;
    }

    @Override
    public List<NetCard> getNetList() {
        return netList;
    }
}
