/*
 * Reply of a paged history list: data holds the Page state and a list of R1_CreditList entries,
 * each with remark, time, type and scorc kept as strings.
 */
package com.obroro.baike.model;

import java.util.List;

public class CreditHistoryModel extends BaseDTOModel {
    public static class Data {
        /**
         * time is in epoch seconds; type "1" is a gain, anything else a loss.
         */
        public static class R1_CreditList {
            private String remark;
            /**
             * A string of seconds; multiply the parsed value by 1000 to get Java milliseconds, so
             * "60" is 60000 ms after the epoch.
             */
            private String time;
            /**
             * Compared as a string, so "1" is a gain while "01", an empty string or null all count
             * as losses.
             */
            private String type;
            /**
             * scorc is kept as text exactly as sent.
             */
            private String scorc;

            public String getRemark() {
                return remark;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public String getTime() {
                return time;
            }

            public void setTime(String time) {
                this.time = time;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getScorc() {
                return scorc;
            }

            public void setScorc(String scorc) {
                this.scorc = scorc;
            }
        }

        private Page page;
        /**
         * Null, not empty, when the reply omits the list.
         */
        private List<R1_CreditList> r1_CreditList;

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }

        public List<R1_CreditList> getR1_CreditList() {
            return r1_CreditList;
        }

        public void setR1_CreditList(List<R1_CreditList> r1_CreditList) {
            this.r1_CreditList = r1_CreditList;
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
