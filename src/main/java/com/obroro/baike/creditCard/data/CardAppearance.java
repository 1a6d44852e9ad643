/*
 * Contract for the display name and logo string that every card exposes.
 */
package com.obroro.baike.creditCard.data;

public interface CardAppearance {
    public String getName();
    public String getLogo();
}
