/*
 * Holds a deposit response whose payload sits in a nested Data object of three string fields,
 * which the outer model exposes through shortcut getters.
 */
package com.obroro.baike.controller.membership.deposit;

import com.obroro.baike.model.BaseDTOModel;

public class DepositModel extends BaseDTOModel {

    private DepositModel.Data data;

    public DepositModel.Data getData() {
        return data;
    }

    public void setData(DepositModel.Data data) {
        this.data = data;
    }

    /**
     * The three shortcut getters map r1_Foregift, r2_VipNum and r3_BonusNum in that order; each
     * dereferences getData() without a check, so calling one before setData throws
     * NullPointerException.
     */
    public String getNormalGift() {
        return getData().getR1_Foregift();
    }

    public String getVipGift() {
        return getData().getR2_VipNum();
    }

    public String getBonusGift() {
        return getData().getR3_BonusNum();
    }

    public static class Data {
        private String r1_Foregift;
        private String r2_VipNum;
        private String r3_BonusNum;

        public String getR1_Foregift() {
            return r1_Foregift;
        }

        public void setR1_Foregift(String r1_Foregift) {
            this.r1_Foregift = r1_Foregift;
        }

        public String getR2_VipNum() {
            return r2_VipNum;
        }

        public void setR2_VipNum(String r2_VipNum) {
            this.r2_VipNum = r2_VipNum;
        }

        public String getR3_BonusNum() {
            return r3_BonusNum;
        }

        public void setR3_BonusNum(String r3_BonusNum) {
            this.r3_BonusNum = r3_BonusNum;
        }
    }
}
