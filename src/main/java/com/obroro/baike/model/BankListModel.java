/*
 * Response envelope for a list of bank cards. Its data is a Data object whose r1_BankList holds
 * the entries. Data and R1_BankList are non-static inner classes, so code that builds them
 * directly needs an enclosing instance, as in model.new Data() and then data.new R1_BankList().
 */
package com.obroro.baike.model;

import java.util.List;

public class BankListModel extends BaseDTOModel{

    public class Data {

        private List<R1_BankList> r1_BankList;

        public void setR1_BankList(List<R1_BankList> r1_BankList) {
            this.r1_BankList = r1_BankList;
        }

        public List<R1_BankList> getR1_BankList() {
            return r1_BankList;
        }

        /**
         * Carries the same four card strings as BankCard but has no selection flag and is not
         * Serializable.
         */
        public class R1_BankList {

            private String bankname;
            private String cardId;
            private String imgurl;
            private String tailnum;

            public void setBankname(String bankname) {
                this.bankname = bankname;
            }

            public String getBankname() {
                return bankname;
            }

            public void setCardId(String cardId) {
                this.cardId = cardId;
            }

            public String getCardId() {
                return cardId;
            }

            public void setImgurl(String imgurl) {
                this.imgurl = imgurl;
            }

            public String getImgurl() {
                return imgurl;
            }

            public void setTailnum(String tailnum) {
                this.tailnum = tailnum;
            }

            public String getTailnum() {
                return tailnum;
            }

        }

    }

    /**
     * Null until setData is called.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
