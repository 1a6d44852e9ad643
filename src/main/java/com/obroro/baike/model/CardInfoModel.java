/*
 * Reply of the card status: data carries an int status and, in info, the card's start and end as
 * strings, with a getCode for the inherited code.
 */
package com.obroro.baike.model;

public class CardInfoModel extends BaseDTOModel {
    /**
     * status 1 means the user holds a card.
     */
    public static class DataBean {
        /**
         * Card start and end in epoch seconds.
         */
        public static class InfoBean {
            /**
             * Both values are strings, so callers parse them and multiply by 1000 before treating
             * them as Java milliseconds.
             */
            private String cardstart;
            private String cardend;

            public String getCardstart() {
                return cardstart;
            }

            public void setCardstart(String cardstart) {
                this.cardstart = cardstart;
            }

            public String getCardend() {
                return cardend;
            }

            public void setCardend(String cardend) {
                this.cardend = cardend;
            }
        }

        /**
         * A reply without status leaves it 0, which is not 1.
         */
        private int status;
        private InfoBean info;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public InfoBean getInfo() {
            return info;
        }

        public void setInfo(InfoBean info) {
            this.info = info;
        }
    }

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Returns the code field inherited from BaseDTOModel.
     */
    public String getCode() {
        return code;
    }
}
