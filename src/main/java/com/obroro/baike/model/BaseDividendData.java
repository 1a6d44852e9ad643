/*
 * Contract for data points that report a float price and a long time.
 */
package com.obroro.baike.model;

public interface BaseDividendData {

    float getPrice();
    long getTime();

}
