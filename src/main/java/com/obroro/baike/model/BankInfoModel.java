/*
 * Response envelope whose data is one BankInfo, next to the inherited code and codeMsg.
 */
package com.obroro.baike.model;

public class BankInfoModel extends BaseDTOModel {

    BankInfo data;

    public BankInfo getData() {
        return data;
    }

    public void setData(BankInfo data) {
        this.data = data;
    }
}
