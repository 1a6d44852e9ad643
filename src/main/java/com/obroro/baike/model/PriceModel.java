package com.obroro.baike.model;

public class PriceModel extends BaseDTOModel {
    public static class Data {
        private String price;
        private String basetime;

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getBasetime() {
            return basetime;
        }

        public void setBasetime(String basetime) {
            this.basetime = basetime;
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
