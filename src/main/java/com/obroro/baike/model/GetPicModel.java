/*
 * Response envelope whose data is a single string.
 */
package com.obroro.baike.model;

public class GetPicModel extends BaseDTOModel {

    String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
