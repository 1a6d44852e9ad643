/*
 * BaseCredit model whose payload is a list of BankChannel entries. Each BankChannel stores its own
 * fields and maps them onto the getters of BaseBankChannel, so code that reads a BaseBankChannel
 * gets these values instead of the base fallbacks.
 */
package com.obroro.baike.creditCard.data.netModel;

import com.obroro.baike.creditCard.data.BaseBankChannel;

import java.util.List;

public class BankChannelModel extends BaseCredit<List<BankChannelModel.BankChannel>> {
    public static class BankChannel extends BaseBankChannel{
        /**
         * This one id backs both getCardId and getChannelId through the overrides below.
         */
        private long stationBankCardChannelId;
        /**
         * The capitalised field name stays as it is: getName and setName read and write it, and
         * getCardName returns it.
         */
        private String Name;
        private String description;
        private String imgUrlPath;

        public long getStationBankCardChannelId() {
            return stationBankCardChannelId;
        }

        public void setStationBankCardChannelId(long stationBankCardChannelId) {
            this.stationBankCardChannelId = stationBankCardChannelId;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        @Override
        public long getCardId() {
            return getStationBankCardChannelId();
        }

        @Override
        public String getImageUrl() {
            // The stored image path doubles as the image URL.
            return getImgUrlPath();
        }

        @Override
        public long getChannelId() {
            return getStationBankCardChannelId();
        }

        @Override
        public String getCardName() {
            return getName();
        }

        @Override
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }

        public String getImgUrlPath() {
            return imgUrlPath;
        }

        public void setImgUrlPath(String imgUrlPath) {
            this.imgUrlPath = imgUrlPath;
        }
    }
}
