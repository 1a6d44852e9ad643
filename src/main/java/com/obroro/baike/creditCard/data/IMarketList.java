/*
 * Pairs a list of bank cards with a list of loan cards, and types each list separately.
 */
package com.obroro.baike.creditCard.data;

import java.util.List;

/**进行信用卡与网贷一起展现的list
 * */
public interface IMarketList<B extends Card, N extends Card> {
    public List<B> getBankList();

    public List<N> getNetList();
}
