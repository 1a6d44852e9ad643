/*
 * Response envelope for a reservation check. Its Data carries a bike number, coordinates kept as
 * strings and a boxed timestamp.
 */
package com.obroro.baike.model;

public class CheckReserveModel extends BaseDTOModel{

    /**
     * Non-static inner class, so creating it directly needs a CheckReserveModel instance, as in
     * model.new Data().
     */
    public class Data {

        private String r1_BikeNo;
        /**
         * Coordinates are text here, unlike BookRoute's doubles, so they need parsing before
         * numeric use; for example, Double.parseDouble("30.5") gives 30.5.
         */
        private String r2_Latitude;
        private String r3_Longitude;
        /**
         * Boxed, so it is null when the value was never set.
         */
        private Long r4_Timestamp;

        public String getR1_BikeNo() {
            return r1_BikeNo;
        }

        public void setR1_BikeNo(String r1_BikeNo) {
            this.r1_BikeNo = r1_BikeNo;
        }

        public String getR2_Latitude() {
            return r2_Latitude;
        }

        public void setR2_Latitude(String r2_Latitude) {
            this.r2_Latitude = r2_Latitude;
        }

        public String getR3_Longitude() {
            return r3_Longitude;
        }

        public void setR3_Longitude(String r3_Longitude) {
            this.r3_Longitude = r3_Longitude;
        }

        public Long getR4_Timestamp() {
            return r4_Timestamp;
        }

        public void setR4_Timestamp(Long r4_Timestamp) {
            this.r4_Timestamp = r4_Timestamp;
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
