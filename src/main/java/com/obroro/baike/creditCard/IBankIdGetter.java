/*
 * Lets a bank row's click listener read its bank id and name by position.
 */
package com.obroro.baike.creditCard;

/**
 * Gives the bank id and bank name of the list row at a position.
 */
public interface IBankIdGetter {
    long getBankId(int position);

    String getBankName(int position);
}
