/*
 * Adds the station id, so one listener can open a bank card's details.
 */
package com.obroro.baike.creditCard;

/**
 * Gives the channel id and the station (bank) id of the list row at a position.
 */
public interface IStationGetter extends IChannelGetter {
    long getStationId(int position);
}
