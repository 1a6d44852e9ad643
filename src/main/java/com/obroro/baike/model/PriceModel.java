/*
 * Data exposes only getters and has no constructor that sets fields, so price and basetime read
 * null unless something writes the private fields directly, such as reflection.
 */
package com.obroro.baike.model;

/**
 * Reply of the bike price, read only for code and codeMsg. The map reads a Data it finds on a
 * marker.
 */
public class PriceModel extends BaseDTOModel {
    public static class Data {
        private String price;
        private String basetime;

        public String getPrice() {
            return price;
        }

        public String getBasetime() {
            return basetime;
        }
    }
}
