/*
 * Reply of a paged ride list plus the tariff used to price rides: data holds a Page, the
 * R1_RoutesList rows, the block length r2_BaseTime and the block price r3_Perpice. Each row gives
 * a route id, a bike number and start and end times as strings. A ride's length comes from its two
 * times, and its cost comes from that length together with the tariff fields.
 */
package com.obroro.baike.model;

import java.util.List;

public class MyRouteModel extends BaseDTOModel {
    /**
     * r2_BaseTime is the billing block in seconds, r3_Perpice the price per block.
     */
    public static class Data {
        /**
         * startTime and endTime are epoch seconds.
         */
        public static class R1_RoutesList {
            private String routeId;
            private String bikeNo;
            private String startTime;
            /**
             * A ride's length in seconds is endTime minus startTime once both are parsed, e.g.
             * 1600 − 1000 = 600.
             */
            private String endTime;

            public String getRouteId() {
                return routeId;
            }

            public void setRouteId(String routeId) {
                this.routeId = routeId;
            }

            public String getBikeNo() {
                return bikeNo;
            }

            public void setBikeNo(String bikeNo) {
                this.bikeNo = bikeNo;
            }

            public String getStartTime() {
                return startTime;
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public String getEndTime() {
                return endTime;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }
        }

        private Page page;
        private List<R1_RoutesList> r1_RoutesList;
        /**
         * Primitive int, so it reads 0 when unset; if a caller divides a ride's seconds by it in
         * int arithmetic, 0 throws ArithmeticException.
         */
        private int r2_BaseTime;
        /**
         * Held as a float, so a price such as 0.1 is stored inexactly; round the product to two
         * decimals when showing it. Reads 0 when unset.
         */
        private float r3_Perpice;

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }

        public List<R1_RoutesList> getR1_RoutesList() {
            return r1_RoutesList;
        }

        public void setR1_RoutesList(List<R1_RoutesList> r1_RoutesList) {
            this.r1_RoutesList = r1_RoutesList;
        }

        public int getR2_BaseTime() {
            return r2_BaseTime;
        }

        public void setR2_BaseTime(int r2_BaseTime) {
            this.r2_BaseTime = r2_BaseTime;
        }

        public float getR3_Perpice() {
            return r3_Perpice;
        }

        public void setR3_Perpice(float r3_Perpice) {
            this.r3_Perpice = r3_Perpice;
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
