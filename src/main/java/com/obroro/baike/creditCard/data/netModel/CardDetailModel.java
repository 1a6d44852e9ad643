/*
 * BaseCredit model whose payload type is DetailCard.
 */
package com.obroro.baike.creditCard.data.netModel;

import com.obroro.baike.creditCard.data.DetailCard;

public class CardDetailModel extends BaseCredit<DetailCard> {
}
