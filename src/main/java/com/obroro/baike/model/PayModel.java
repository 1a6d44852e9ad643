/*
 * Reply of a paged payment history: data pairs a PageBean with r1_DetailList, whose
 * R1DetailListBean rows carry payment, type, payTime and amount as strings. Read the page to know
 * whether more rows exist and the list for the rows themselves. Both are null until set.
 */
package com.obroro.baike.model;

import java.util.List;

public class PayModel extends BaseDTOModel {
    public static class Data {
        /** Paging state of the list. */
        public static class PageBean extends Page {
        }

        /**
         * payTime is in epoch seconds.
         */
        public static class R1DetailListBean {
            private String payment;
            private String type;
            /**
             * Parse it and multiply by 1000 to get a millisecond Date, e.g. "1600" becomes 1600000
             * ms.
             */
            private String payTime;
            /**
             * Text; parse it before summing or comparing, since string order puts "10" before "9".
             */
            private String amount;

            public String getPayment() {
                return payment;
            }

            public void setPayment(String payment) {
                this.payment = payment;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getPayTime() {
                return payTime;
            }

            public void setPayTime(String payTime) {
                this.payTime = payTime;
            }

            public String getAmount() {
                return amount;
            }

            public void setAmount(String amount) {
                this.amount = amount;
            }
        }

        private PageBean page;
        /**
         * Null rather than empty until set; check it before iterating.
         */
        private List<R1DetailListBean> r1_DetailList;

        public PageBean getPage() {
            return page;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public List<R1DetailListBean> getR1_DetailList() {
            return r1_DetailList;
        }

        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) {
            this.r1_DetailList = r1_DetailList;
        }
    }

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
