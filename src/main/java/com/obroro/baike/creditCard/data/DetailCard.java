/*
 * Card that takes its name, logo and description from a wrapped MCard, which is a plain holder of
 * those three strings. The MCard must be set through setBankCard before any of these getters is
 * called, or they throw NullPointerException.
 */
package com.obroro.baike.creditCard.data;

public class DetailCard extends Card {
    private MCard bankCard;

    @Override
    public String getLogo() {
        // The MCard's image path serves as this card's logo.
        return bankCard.getImgUrlPath();
    }

    @Override
    public String getName() {
        return bankCard.getName();
    }

    public String getDescription(){
        return bankCard.getDescription();
    }
    public MCard getBankCard() {
        return bankCard;
    }

    public void setBankCard(MCard bankCard) {
        this.bankCard = bankCard;
    }

    public static class MCard {
        private String name;
        private String description;
        private String imgUrlPath;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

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
