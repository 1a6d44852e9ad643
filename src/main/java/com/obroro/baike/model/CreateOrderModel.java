/*
 * Reply of order creation: data pairs the r1_OrderInfo payment string with the r2_OrderNo string,
 * both kept exactly as the reply sends them.
 */
package com.obroro.baike.model;

public class CreateOrderModel extends BaseDTOModel {
    /**
     * r1_OrderInfo is the payment order string handed to Alipay, or for WeChat a JSON
     * object that WXPayModel parses.
     */
    public static class Data {
        /**
         * The same field serves both payment channels, so its content has to be read according to
         * which one the order was created for.
         */
        private String r1_OrderInfo;
        private String r2_OrderNo;

        public String getR1_OrderInfo() {
            return r1_OrderInfo;
        }

        public void setR1_OrderInfo(String r1_OrderInfo) {
            this.r1_OrderInfo = r1_OrderInfo;
        }

        public String getR2_OrderNo() {
            return r2_OrderNo;
        }

        public void setR2_OrderNo(String r2_OrderNo) {
            this.r2_OrderNo = r2_OrderNo;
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
