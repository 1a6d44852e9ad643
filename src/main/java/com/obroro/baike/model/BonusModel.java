/*
 * Response envelope for bonus figures. Two of its values are stored as text and turned into floats
 * only when they are read.
 */
package com.obroro.baike.model;

import android.text.TextUtils;

import java.io.Serializable;

public class BonusModel extends BaseDTOModel {

    /**
     * Non-static inner class, so each instance keeps a reference to its BonusModel, which is
     * Serializable through BaseDTOModel.
     */
    public class BonusData implements Serializable {

        private String r1_levNum;
        private String r2_getNum;
        private String r3_AllBonuns;

        public String getR1_levNum() {
            return r1_levNum;
        }

        public void setR1_levNum(String r1_levNum) {
            this.r1_levNum = r1_levNum;
        }

        public String getR2_getNum() {
            return r2_getNum;
        }

        public void setR2_getNum(String r2_getNum) {
            this.r2_getNum = r2_getNum;
        }

        /**
         * Parses on every call: null or "" gives 0, "12.5" gives 12.5f, and text that is not a
         * number throws NumberFormatException.
         */
        public float getR3_AllBonuns() {
            return TextUtils.isEmpty(r3_AllBonuns) ? 0 : Float.parseFloat(r3_AllBonuns);
        }

        public void setR3_AllBonuns(String r3_AllBonuns) {
            this.r3_AllBonuns = r3_AllBonuns;
        }

        /**
         * Same parsing as getR3_AllBonuns, applied to r4_nearNum.
         */
        public float getR4_nearNum() {
            return TextUtils.isEmpty(r4_nearNum) ? 0 : Float.parseFloat(r4_nearNum);
        }

        public void setR4_nearNum(String r4_nearNum) {
            this.r4_nearNum = r4_nearNum;
        }

        private String r4_nearNum;

    }

    BonusData data;

    public BonusData getData() {
        return data;
    }

    public void setData(BonusData data) {
        this.data = data;
    }
}
