/*
 * Response envelope for login. Its Data carries three string values, among them the user id and
 * access token, and three numeric amounts stored as doubles.
 */
package com.obroro.baike.model;

public class LoginModel extends BaseDTOModel {

    /**
     * Non-static inner class, so each instance keeps a reference to its LoginModel, and direct
     * creation needs model.new Data().
     */
    public class Data {

        private String r1_UserId;
        private String r2_AccessToken;
        private String r3_Certification;
        /**
         * Primitive doubles default to 0.0 when unset, so a missing amount cannot be told apart
         * from a real zero.
         */
        private double r4_Foregift;
        private double r5_VipNum;
        private double r6_BonusNum;

        public String getR1_UserId() {
            return r1_UserId;
        }

        public void setR1_UserId(String r1_UserId) {
            this.r1_UserId = r1_UserId;
        }

        public String getR2_AccessToken() {
            return r2_AccessToken;
        }

        public void setR2_AccessToken(String r2_AccessToken) {
            this.r2_AccessToken = r2_AccessToken;
        }

        public String getR3_Certification() {
            return r3_Certification;
        }

        public void setR3_Certification(String r3_Certification) {
            this.r3_Certification = r3_Certification;
        }

        public double getR4_Foregift() {
            return r4_Foregift;
        }

        public void setR4_Foregift(double r4_Foregift) {
            this.r4_Foregift = r4_Foregift;
        }

        public double getR5_VipNum() {
            return r5_VipNum;
        }

        public void setR5_VipNum(double r5_VipNum) {
            this.r5_VipNum = r5_VipNum;
        }

        public double getR6_BonusNum() {
            return r6_BonusNum;
        }

        public void setR6_BonusNum(double r6_BonusNum) {
            this.r6_BonusNum = r6_BonusNum;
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
