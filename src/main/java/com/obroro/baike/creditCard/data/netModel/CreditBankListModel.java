/*
 * Binds the bank list reply, whose result is a list of CardModel entries, each holding a bank id,
 * a name and a logo address behind the BankCard getters.
 */
package com.obroro.baike.creditCard.data.netModel;

import com.obroro.baike.creditCard.data.BankCard;

import java.util.List;

/**
 * Reply of the bank list: one entry per bank that offers credit cards.
 */
public class CreditBankListModel extends BaseCredit<List<CreditBankListModel.CardModel>> {

    public static class CardModel extends BankCard {
        private long bankId;
        private String name;
        private String imgUrlPath;

        @Override
        public long getBankId() {
            return bankId;
        }

        public void setBankId(long bankId) {
            this.bankId = bankId;
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The logo is kept under the reply's imgUrlPath name and handed out through BankCard's
         * getLogo, so its setter is setImgUrlPath.
         */
        @Override
        public String getLogo() {
            return imgUrlPath;
        }

        public void setImgUrlPath(String imgUrlPath) {
            this.imgUrlPath = imgUrlPath;
        }
    }
}
