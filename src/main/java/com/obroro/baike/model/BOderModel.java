/*
 * Reply whose log id sits one object deeper, read as getData().getData(); a missing outer or inner
 * key leaves that level null.
 */
package com.obroro.baike.model;

public class BOderModel extends BaseDTOModel {
    /**
     * data holds the id of the created Bluetooth order log.
     */
    public static class Data {
        private String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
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
