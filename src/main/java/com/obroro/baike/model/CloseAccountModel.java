/*
 * Binds the settlement reply: data holds the string fields r1_Amount through r8_Range, the nested
 * R6_Position, tickInfo and inGeofence, all left as sent so callers parse the numeric strings
 * themselves.
 */
package com.obroro.baike.model;

/**
 * Reply of the fee settlement at the end of a ride.
 */
public class CloseAccountModel extends BaseDTOModel {
    /**
     * r4_Gift "0" means no gift; otherwise r6_Position, r8_Range (metres, an integer)
     * and r7_Destination (comma-separated destination codes) drive the gift search.
     * tickInfo is non-null when a coupon was used; inGeofence false shows the
     * outside-geofence notice.
     */
    public static class Data {
        /**
         * Where the bike was left, as searched for a gift POI.
         */
        public static class R6_Position {
            /**
             * If r6_Position is present but a coordinate is missing, that coordinate reads as 0.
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

        private String r1_Amount;
        private String r2_RideTime;
        private String r3_RouteId;
        /**
         * r4_Gift is a string, so the no-gift test compares it with "0"; a null r4_Gift, from a
         * reply without the key, is not equal to "0".
         */
        private String r4_Gift;
        private String r5_Balance;
        /**
         * Null when the reply has no r6_Position object.
         */
        private R6_Position r6_Position;
        /**
         * For example "1,2" splits on the comma into the two codes 1 and 2.
         */
        private String r7_Destination;
        /**
         * Kept as text; for example "500" parses to 500 metres for the search radius, while a
         * value with a fraction would fail an integer parse.
         */
        private String r8_Range;
        /**
         * A reply without tickInfo leaves it null, which is the no-coupon case.
         */
        private String tickInfo;
        /**
         * A primitive boolean, so a reply that omits inGeofence parses as false and so shows the
         * outside-geofence notice.
         */
        private boolean inGeofence;

        public String getR1_Amount() {
            return r1_Amount;
        }

        public void setR1_Amount(String r1_Amount) {
            this.r1_Amount = r1_Amount;
        }

        public String getR2_RideTime() {
            return r2_RideTime;
        }

        public void setR2_RideTime(String r2_RideTime) {
            this.r2_RideTime = r2_RideTime;
        }

        public String getR3_RouteId() {
            return r3_RouteId;
        }

        public void setR3_RouteId(String r3_RouteId) {
            this.r3_RouteId = r3_RouteId;
        }

        public String getR4_Gift() {
            return r4_Gift;
        }

        public void setR4_Gift(String r4_Gift) {
            this.r4_Gift = r4_Gift;
        }

        public String getR5_Balance() {
            return r5_Balance;
        }

        public void setR5_Balance(String r5_Balance) {
            this.r5_Balance = r5_Balance;
        }

        public R6_Position getR6_Position() {
            return r6_Position;
        }

        public void setR6_Position(R6_Position r6_Position) {
            this.r6_Position = r6_Position;
        }

        public String getR7_Destination() {
            return r7_Destination;
        }

        public void setR7_Destination(String r7_Destination) {
            this.r7_Destination = r7_Destination;
        }

        public String getR8_Range() {
            return r8_Range;
        }

        public void setR8_Range(String r8_Range) {
            this.r8_Range = r8_Range;
        }

        public String getTickInfo() {
            return tickInfo;
        }

        public void setTickInfo(String tickInfo) {
            this.tickInfo = tickInfo;
        }

        public boolean isInGeofence() {
            return inGeofence;
        }

        public void setInGeofence(boolean inGeofence) {
            this.inGeofence = inGeofence;
        }
    }

    /**
     * Null when the reply carries no data object; check before reading the fields.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
