/*
 * Reply whose data is directly a list of top-up options rather than an object. Each RechargeItem
 * holds an amount, a gift amount and a selection flag.
 */
package com.obroro.baike.model;

import java.util.ArrayList;

public class RechargeModel extends BaseDTOModel {
    /**
     * One top-up amount and its gift. check is the list selection, set by the app.
     */
    public static class RechargeItem {
        /**
         * Floats, so amounts such as 0.1 are stored inexactly; round them when formatting.
         */
        private float renum;
        private float giftnum;
        /**
         * Defaults to false, so a freshly read list starts with nothing selected.
         */
        private boolean check;

        public float getRenum() {
            return renum;
        }

        public void setRenum(float renum) {
            this.renum = renum;
        }

        public float getGiftnum() {
            return giftnum;
        }

        public void setGiftnum(float giftnum) {
            this.giftnum = giftnum;
        }

        public boolean isCheck() {
            return check;
        }

        public void setCheck(boolean check) {
            this.check = check;
        }
    }

    private ArrayList<RechargeItem> data;

    public ArrayList<RechargeItem> getData() {
        return data;
    }

    public void setData(ArrayList<RechargeItem> data) {
        this.data = data;
    }
}
