package com.obroro.baike.model;

import java.util.List;

/**
 * Reply listing nearby bikes: data holds r1_BikeList, and each entry gives a bike number, a gift
 * flag, destination codes and a coordinate pair. Because the position is WGS-84, drawing it with
 * AMap's LatLng, which uses GCJ-02 in China, needs a conversion first.
 */
public class NearbyBikeModel extends BaseDTOModel {
    public static class Data {
        /**
         * Position in WGS-84. hasGift "0" means no gift; destination is a comma-separated
         * list of destination codes, or "0".
         */
        public static class R1_BikeList {
            private String bikeNo;
            /**
             * Text, not a boolean: null and any other text both fail an equality test against "0",
             * so handle null separately.
             */
            private String hasGift;
            /**
             * Splitting on "," gives the codes, e.g. "3,7" gives ["3","7"], while "0" gives ["0"];
             * test for "0" before splitting so it is not read as a code.
             */
            private String destination;
            /**
             * Primitive doubles default to 0.0, so a coordinate that was never set reads as 0,0
             * rather than null.
             */
            private double latitude;
            private double longitude;

            public String getBikeNo() {
                return bikeNo;
            }

            public void setBikeNo(String bikeNo) {
                this.bikeNo = bikeNo;
            }

            public String getHasGift() {
                return hasGift;
            }

            public void setHasGift(String hasGift) {
                this.hasGift = hasGift;
            }

            public String getDestination() {
                return destination;
            }

            public void setDestination(String destination) {
                this.destination = destination;
            }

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

        private List<R1_BikeList> r1_BikeList;

        public List<R1_BikeList> getR1_BikeList() {
            return r1_BikeList;
        }

        public void setR1_BikeList(List<R1_BikeList> r1_BikeList) {
            this.r1_BikeList = r1_BikeList;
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
