/*
 * Response envelope that reuses AdoptBikeModel.Data as its payload, reachable both as a public
 * field and through accessors.
 */
package com.obroro.baike.model;

public class GetPermisionModel extends BaseDTOModel {
    public AdoptBikeModel.Data data;

    public AdoptBikeModel.Data getData() {
        return data;
    }

    public void setData(AdoptBikeModel.Data data) {
        this.data = data;
    }
}
