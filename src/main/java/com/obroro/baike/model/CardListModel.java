/*
 * Reply listing the monthly cards on sale, each with id, price and day as strings, plus getters
 * for the inherited code and codeMsg.
 */
package com.obroro.baike.model;

import java.util.List;

public class CardListModel extends BaseDTOModel {
    /**
     * One monthly card on sale; day must be a decimal integer (the card length in days).
     */
    public static class DataBean {
        private String id;
        private String price;
        /**
         * For example, a day of "30" parses to 30 with Integer.parseInt, while "30.0" or an empty
         * string would throw.
         */
        private String day;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }
    }

    /**
     * Stays null, not empty, when the reply has no data key.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getCodeMsg() {
        return codeMsg;
    }
}
