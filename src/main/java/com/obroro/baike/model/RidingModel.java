/*
 * Reply describing the current ride: distance, ride time, cost, saving, status, bike number and
 * log id under data. All of them are text except the int status. Callers read r5_Status first to
 * decide whether the other fields describe a ride at all.
 */
package com.obroro.baike.model;

public class RidingModel extends BaseDTOModel {
    /**
     * r5_Status 1 means a ride is running, 0 that there is none.
     */
    public static class Data {
        private String r1_Distance;
        private String r2_RideTime;
        /**
         * Text; parse it before arithmetic, and expect null when it was never set.
         */
        private String r3_RideCost;
        private String r4_Save;
        /**
         * Primitive int, so a status that was never set reads 0 and cannot be told apart from no
         * ride; test == 1 to detect a running ride.
         */
        private int r5_Status;
        private String r6_BikeNo;
        /**
         * A string even when numeric, so compare it with equals, not ==.
         */
        private String r7_LogId;

        public String getR1_Distance() {
            return r1_Distance;
        }

        public void setR1_Distance(String r1_Distance) {
            this.r1_Distance = r1_Distance;
        }

        public String getR2_RideTime() {
            return r2_RideTime;
        }

        public void setR2_RideTime(String r2_RideTime) {
            this.r2_RideTime = r2_RideTime;
        }

        public String getR3_RideCost() {
            return r3_RideCost;
        }

        public void setR3_RideCost(String r3_RideCost) {
            this.r3_RideCost = r3_RideCost;
        }

        public String getR4_Save() {
            return r4_Save;
        }

        public void setR4_Save(String r4_Save) {
            this.r4_Save = r4_Save;
        }

        public int getR5_Status() {
            return r5_Status;
        }

        public void setR5_Status(int r5_Status) {
            this.r5_Status = r5_Status;
        }

        public String getR6_BikeNo() {
            return r6_BikeNo;
        }

        public void setR6_BikeNo(String r6_BikeNo) {
            this.r6_BikeNo = r6_BikeNo;
        }

        public String getR7_LogId() {
            return r7_LogId;
        }

        public void setR7_LogId(String r7_LogId) {
            this.r7_LogId = r7_LogId;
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
