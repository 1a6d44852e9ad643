/*
 * Lets a click listener read a row's channel id by position alone.
 */
package com.obroro.baike.creditCard;

/**
 * Gives the channel id of the list row at a position.
 */
public interface IChannelGetter {
    long getChannelId(int position);
}
