/*
 * Abstract root that gives every card the name and logo contract of CardAppearance.
 */
package com.obroro.baike.creditCard.data;

public abstract class Card implements CardAppearance {

}
