/*
 * Response envelope for the last ride. Its Data gives a bike number and start and end times.
 */
package com.obroro.baike.model;

public class LastRideModel extends BaseDTOModel {

    /**
     * Non-static inner class, so creating it directly needs a LastRideModel instance.
     */
    public class Data {

        private String r1_BikeNo;
        /**
         * Times are boxed Longs, so a missing value stays null instead of 0. Unboxing a null into
         * a long throws NullPointerException.
         */
        private Long r2_StartTime;
        private Long r3_EndTime;

        public String getR1_BikeNo() {
            return r1_BikeNo;
        }

        public void setR1_BikeNo(String r1_BikeNo) {
            this.r1_BikeNo = r1_BikeNo;
        }

        public Long getR2_StartTime() {
            return r2_StartTime;
        }

        public void setR2_StartTime(Long r2_StartTime) {
            this.r2_StartTime = r2_StartTime;
        }

        public Long getR3_EndTime() {
            return r3_EndTime;
        }

        public void setR3_EndTime(Long r3_EndTime) {
            this.r3_EndTime = r3_EndTime;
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
