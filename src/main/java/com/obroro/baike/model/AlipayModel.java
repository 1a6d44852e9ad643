/*
 * Reply whose data object carries the single string r1_Certification; when the reply has no data
 * object, getData returns null.
 */
package com.obroro.baike.model;

public class AlipayModel extends BaseDTOModel {
    public static class Data {
        private String r1_Certification;

        public String getR1_Certification() {
            return r1_Certification;
        }

        public void setR1_Certification(String r1_Certification) {
            this.r1_Certification = r1_Certification;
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
