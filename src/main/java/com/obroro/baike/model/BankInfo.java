/*
 * Plain holder for a bank card number, bank name and card holder, each kept as a string with a
 * getter and setter. BankInfoModel carries one of these as its data.
 */
package com.obroro.baike.model;

public class BankInfo{

    private String r1_BankCard;
    private String r2_BankName;
    private String r3_BankUser;

    public String getR1_BankCard() {
        return r1_BankCard;
    }

    public void setR1_BankCard(String r1_BankCard) {
        this.r1_BankCard = r1_BankCard;
    }

    public String getR2_BankName() {
        return r2_BankName;
    }

    public void setR2_BankName(String r2_BankName) {
        this.r2_BankName = r2_BankName;
    }

    public String getR3_BankUser() {
        return r3_BankUser;
    }

    public void setR3_BankUser(String r3_BankUser) {
        this.r3_BankUser = r3_BankUser;
    }
}
