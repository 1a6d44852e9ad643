/*
 * Reply of a reservation: data holds one boxed r1_Timestamp.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class ReserveModel extends BaseDTOModel {
    /**
     * r1_Timestamp is the reservation expiry in epoch seconds. Serializable so a cached
     * reply can be read back from ACache.
     */
    public static class Data implements Serializable {
        /**
         * Boxed Long, so it can be null, and unboxing it without a check throws
         * NullPointerException. Remaining seconds are r1_Timestamp minus
         * System.currentTimeMillis() / 1000, e.g. 1900 − 1600 = 300.
         */
        private Long r1_Timestamp;

        public Long getR1_Timestamp() {
            return r1_Timestamp;
        }

        public void setR1_Timestamp(Long r1_Timestamp) {
            this.r1_Timestamp = r1_Timestamp;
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
