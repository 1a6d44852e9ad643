/*
 * Loan card that holds a channel id, with the placeholder name "unknown loan" and an empty logo.
 */
package com.obroro.baike.creditCard.data;

/**网贷*/
public class NetCard extends Card {
    private long channelId;

    /**
     * Returns the id stored by setChannelId, which is zero until it is set.
     */
    public long getChennelId(){
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }
    @Override
    public String getLogo() {
        return "";
    }

    @Override
    public String getName() {
        return "未知网贷";
    }
}
