/*
 * Binds the loan product reply, whose result is a list of LoanCard entries exposed through the
 * NetCard getters.
 */
package com.obroro.baike.creditCard.data.netModel;

import com.obroro.baike.creditCard.data.NetCard;

import java.util.List;

/**
 * Reply of the loan product list: one entry per loan product (its channel id, name and logo).
 */
public class CreditLoanModel extends BaseCredit<List<CreditLoanModel.LoanCard>> {

    /**
     * LoanCard stores only the name and the imgUrlPath logo itself; any other field of an entry
     * comes from NetCard.
     */
    public static class LoanCard extends NetCard {
        private String name;
        private String imgUrlPath;

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getLogo() {
            return imgUrlPath;
        }

        public void setImgUrlPath(String imgUrlPath) {
            this.imgUrlPath = imgUrlPath;
        }
    }
}
