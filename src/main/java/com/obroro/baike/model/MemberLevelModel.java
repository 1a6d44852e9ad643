/*
 * Reply whose payload is a single MemberLevel object held in data, alongside what BaseDTOModel
 * carries.
 */
package com.obroro.baike.model;

public class MemberLevelModel extends BaseDTOModel {
    private MemberLevel data;

    public MemberLevel getData() {
        return data;
    }

    public void setData(MemberLevel data) {
        this.data = data;
    }
}
