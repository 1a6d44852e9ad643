/*
 * Serializable bank card entry that combines display strings with a boolean flag, so an instance
 * can be written out whole through Java serialization. The flag can be set at construction and
 * then changed later through setCheck.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class BankCard implements Serializable{

    private String bankname;
    private String cardId;
    private String imgurl;
    private String tailnum;
    private boolean isCheck;


    /**
     * The last parameter, check, sets the isCheck field; the strings are stored unchanged and may
     * be null.
     */
    public BankCard( String bankname,String cardId, String imgurl, String tailnum,boolean check){
        this.bankname=bankname;
        this.cardId=cardId;
        this.imgurl=imgurl;
        this.tailnum=tailnum;
        this.isCheck=check;

    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getTailnum() {
        return tailnum;
    }

    public void setTailnum(String tailnum) {
        this.tailnum = tailnum;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * The only way to change the flag after construction.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }
}
