/*
 * Response envelope for paged earnings history. Its Data holds a Page, a list of R1_DetailList
 * rows, and overall earnings and withdrawal figures. Every amount and time is kept as text exactly
 * as set, with no parsing or arithmetic here.
 */
package com.obroro.baike.model;

import java.util.List;

public class EarningsDetailModel extends BaseDTOModel {

    public class Data {

        private Page page;
        private List<R1_DetailList> r1_DetailList;
        /**
         * Totals are strings, so a value such as "12.30" keeps its trailing zero until a caller
         * parses it.
         */
        private String totalEarnings;
        private String withdraw;

        public void setPage(Page page) {
            this.page = page;
        }

        public Page getPage() {
            return page;
        }

        public void setR1_DetailList(List<R1_DetailList> r1_DetailList) {
            this.r1_DetailList = r1_DetailList;
        }

        public List<R1_DetailList> getR1_DetailList() {
            return r1_DetailList;
        }

        public void setTotalEarnings(String totalEarnings) {
            this.totalEarnings = totalEarnings;
        }

        public String getTotalEarnings() {
            return totalEarnings;
        }

        public void setWithdraw(String withdraw) {
            this.withdraw = withdraw;
        }

        public String getWithdraw() {
            return withdraw;
        }

        /**
         * A non-static inner class of Data, which is itself inner to EarningsDetailModel. Building
         * a row in code therefore takes two enclosing instances: model.new Data() and then
         * data.new R1_DetailList().
         */
        public class R1_DetailList {

            /**
             * Each row pairs the bank name and tail number with a bike number, an amount and a
             * time.
             */
            private String bankName;
            private String bikeNo;
            /**
             * The amount and time are unparsed strings, so no formatting or validation happens
             * here.
             */
            private String money;
            private String tailNum;
            private String time;

            public void setBankName(String bankName) {
                this.bankName = bankName;
            }

            public String getBankName() {
                return bankName;
            }

            public void setBikeNo(String bikeNo) {
                this.bikeNo = bikeNo;
            }

            public String getBikeNo() {
                return bikeNo;
            }

            public void setMoney(String money) {
                this.money = money;
            }

            public String getMoney() {
                return money;
            }

            public void setTailNum(String tailNum) {
                this.tailNum = tailNum;
            }

            public String getTailNum() {
                return tailNum;
            }

            public void setTime(String time) {
                this.time = time;
            }

            public String getTime() {
                return time;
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
