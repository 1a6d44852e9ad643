/*
 * Plain holder for one amount and time; CashDetailValue parses its r1_DetailList entries into this
 * type.
 */
package com.obroro.baike.model;

/**
 * One dividend or payout record: price is the amount (negative for a payout), time is
 * in epoch seconds.
 */
public class BonusItem implements BaseDividendData {
    /**
     * price is a float, so decimal amounts such as 0.1 are held only approximately.
     */
    private float price;
    private long time;

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
