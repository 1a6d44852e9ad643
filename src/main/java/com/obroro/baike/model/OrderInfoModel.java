/*
 * Reply describing a created payment order: data holds p1_Payment, p2_Amount, p3_PayType and
 * p4_PayTime as strings, and the whole Data can be handed to another screen.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class OrderInfoModel extends BaseDTOModel {
    /**
     * Serializable because it travels in Intent extras. p4_PayTime is in epoch seconds.
     */
    public static class Data implements Serializable {
        private String p1_Payment;
        /**
         * The amount is text; parse it, e.g. new BigDecimal("12.50"), before any arithmetic, and
         * expect null if it was never set.
         */
        private String p2_Amount;
        private String p3_PayType;
        /**
         * To show it, parse it and multiply by 1000 for a millisecond Date, e.g. "1600" becomes
         * 1600000 ms.
         */
        private String p4_PayTime;

        public String getP1_Payment() {
            return p1_Payment;
        }

        public void setP1_Payment(String p1_Payment) {
            this.p1_Payment = p1_Payment;
        }

        public String getP2_Amount() {
            return p2_Amount;
        }

        public void setP2_Amount(String p2_Amount) {
            this.p2_Amount = p2_Amount;
        }

        public String getP3_PayType() {
            return p3_PayType;
        }

        public void setP3_PayType(String p3_PayType) {
            this.p3_PayType = p3_PayType;
        }

        public String getP4_PayTime() {
            return p4_PayTime;
        }

        public void setP4_PayTime(String p4_PayTime) {
            this.p4_PayTime = p4_PayTime;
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
