/*
 * Reply of a credit summary: data holds a total, an evaluation time and the latest change, all
 * stored as text.
 */
package com.obroro.baike.model;

public class MyCreditModel extends BaseDTOModel {
    /**
     * r1_TotalCredit and r3_CreditChange are parsed as integers by the caller.
     */
    public static class Data {
        private String r1_TotalCredit;
        private String r2_EvaluateTime;
        /**
         * Integer.parseInt accepts "-5" or "+5" but throws NumberFormatException on "", null or
         * "1.5", so bad input fails at the caller's parse, not here.
         */
        private String r3_CreditChange;

        public String getR1_TotalCredit() {
            return r1_TotalCredit;
        }

        public void setR1_TotalCredit(String r1_TotalCredit) {
            this.r1_TotalCredit = r1_TotalCredit;
        }

        public String getR2_EvaluateTime() {
            return r2_EvaluateTime;
        }

        public void setR2_EvaluateTime(String r2_EvaluateTime) {
            this.r2_EvaluateTime = r2_EvaluateTime;
        }

        public String getR3_CreditChange() {
            return r3_CreditChange;
        }

        public void setR3_CreditChange(String r3_CreditChange) {
            this.r3_CreditChange = r3_CreditChange;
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
