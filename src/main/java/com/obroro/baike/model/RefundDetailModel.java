/*
 * Reply listing refund detail rows: data holds r1_DetailList, whose R1DetailListBean entries carry
 * type, payment, payTime and amount as strings. Unlike the payment history there is no Page field,
 * so nothing here tells a caller whether further rows exist.
 */
package com.obroro.baike.model;

import java.util.List;

public class RefundDetailModel extends BaseDTOModel {
    public static class Data {
        /**
         * payTime is in epoch seconds.
         */
        public static class R1DetailListBean {
            private String type;
            private String payment;
            /**
             * Parse it and multiply by 1000 for a millisecond Date, e.g. "1600" becomes 1600000
             * ms.
             */
            private String payTime;
            /**
             * Text; parse it before arithmetic, e.g. new BigDecimal("3.50").
             */
            private String amount;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getPayment() {
                return payment;
            }

            public void setPayment(String payment) {
                this.payment = payment;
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

        /**
         * Null rather than empty until set; check it before iterating.
         */
        private List<R1DetailListBean> r1_DetailList;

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
