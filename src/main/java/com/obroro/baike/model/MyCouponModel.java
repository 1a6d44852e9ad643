/*
 * Reply of a paged coupon list: data pairs a Page with r1_CouponList, whose R1_CouponList entries
 * hold freeTime and endTime as strings. Callers read the Page for paging and the list for rows.
 * Neither is defaulted, so both are null until set.
 */
package com.obroro.baike.model;

import java.util.List;

public class MyCouponModel extends BaseDTOModel {
    public static class Data {
        /**
         * endTime is in epoch seconds.
         */
        public static class R1_CouponList {
            private String freeTime;
            /**
             * Kept as text, so making a Date means parsing it to a long and multiplying by 1000,
             * e.g. "1600" becomes 1600000 ms.
             */
            private String endTime;

            public String getFreeTime() {
                return freeTime;
            }

            public void setFreeTime(String freeTime) {
                this.freeTime = freeTime;
            }

            public String getEndTime() {
                return endTime;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }
        }

        private Page page;
        private List<R1_CouponList> r1_CouponList;

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }

        public List<R1_CouponList> getR1_CouponList() {
            return r1_CouponList;
        }

        public void setR1_CouponList(List<R1_CouponList> r1_CouponList) {
            this.r1_CouponList = r1_CouponList;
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
