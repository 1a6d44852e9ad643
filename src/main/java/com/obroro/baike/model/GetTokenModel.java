/*
 * Response envelope carrying its data as one string, in a field named Data with a capital D.
 */
package com.obroro.baike.model;

public class GetTokenModel extends BaseDTOModel{

    private String Data;

    public void setData(String Data) {
        this.Data = Data;
    }

    public String getData() {
        return this.Data;
    }
}
