/*
 * Base for bank card channels whose getters return fallbacks: ids of 0, an empty image and
 * description, and an "unknown bank credit card" name.
 */
package com.obroro.baike.creditCard.data;

public class BaseBankChannel {
    public long getChannelId() {
        return 0;
    }
    public long getCardId() {
        return 0;
    }
    public String getImageUrl() {
        return "";
    }
    public String getCardName() {
        return "未知银行信用卡";
    }
    public String getDescription() {
        return "";
    }
}
