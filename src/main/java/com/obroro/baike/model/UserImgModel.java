/*
 * Reply carrying one string, r1_ImageUrl, under data; both data and the string are null until set.
 */
package com.obroro.baike.model;

public class UserImgModel extends BaseDTOModel {
    public static class Data {
        private String r1_ImageUrl;

        public String getR1_ImageUrl() {
            return r1_ImageUrl;
        }

        public void setR1_ImageUrl(String r1_ImageUrl) {
            this.r1_ImageUrl = r1_ImageUrl;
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
