/*
 * Default bank card with the placeholder name "unknown bank", an empty logo and bank id 0.
 */
package com.obroro.baike.creditCard.data;

/**银行卡*/
public class BankCard extends Card{
    public String getName() {
        return "未知银行";
    }
    public String getLogo() {
        return "";
    }
    public long getBankId(){
        return 0;
    }
}
