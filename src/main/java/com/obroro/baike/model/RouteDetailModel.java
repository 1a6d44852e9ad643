/*
 * Reply of one finished ride: data holds phone, bike number, ride time, expense, distance, saving
 * and the track as a list of R7_Locations points. Every nested class is Serializable because Java
 * serialization of data walks the list and each point in it. One member that is not serializable
 * would make writing the object throw NotSerializableException.
 */
package com.obroro.baike.model;

import java.io.Serializable;
import java.util.List;

public class RouteDetailModel extends BaseDTOModel {
    /**
     * Serializable because it travels in an Intent extra.
     */
    public static class Data implements Serializable {
        /**
         * One track point, in WGS-84.
         */
        public static class R7_Locations implements Serializable {
            /**
             * Primitive doubles default to 0.0, so a point that was never set sits at 0,0.
             */
            private double latitude;
            private double longitude;

            public double getLatitude() {
                return latitude;
            }

            public void setLatitude(double latitude) {
                this.latitude = latitude;
            }

            public double getLongitude() {
                return longitude;
            }

            public void setLongitude(double longitude) {
                this.longitude = longitude;
            }
        }

        /**
         * Kept as a string, so leading zeros and a plus sign survive.
         */
        private String r1_Phone;
        private String r2_biekNo;
        private String r3_RideTime;
        private String r4_Expense;
        private String r5_Distance;
        private String r6_Save;
        /**
         * Null until set. The points stay in the order given, so joining them in list order traces
         * the path, and a single point gives no line to draw. Being WGS-84, they need conversion
         * before they are drawn with AMap's GCJ-02 LatLng.
         */
        private List<R7_Locations> r7_Locations;

        public String getR1_Phone() {
            return r1_Phone;
        }

        public void setR1_Phone(String r1_Phone) {
            this.r1_Phone = r1_Phone;
        }

        public String getR2_biekNo() {
            return r2_biekNo;
        }

        public void setR2_biekNo(String r2_biekNo) {
            this.r2_biekNo = r2_biekNo;
        }

        public String getR3_RideTime() {
            return r3_RideTime;
        }

        public void setR3_RideTime(String r3_RideTime) {
            this.r3_RideTime = r3_RideTime;
        }

        public String getR4_Expense() {
            return r4_Expense;
        }

        public void setR4_Expense(String r4_Expense) {
            this.r4_Expense = r4_Expense;
        }

        public String getR5_Distance() {
            return r5_Distance;
        }

        public void setR5_Distance(String r5_Distance) {
            this.r5_Distance = r5_Distance;
        }

        public String getR6_Save() {
            return r6_Save;
        }

        public void setR6_Save(String r6_Save) {
            this.r6_Save = r6_Save;
        }

        public List<R7_Locations> getR7_Locations() {
            return r7_Locations;
        }

        public void setR7_Locations(List<R7_Locations> r7_Locations) {
            this.r7_Locations = r7_Locations;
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
