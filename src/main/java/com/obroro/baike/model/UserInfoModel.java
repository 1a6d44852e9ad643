/*
 * Reply of a user's profile and account. Data holds an R1_User with nickname, image URL, phone and
 * ID card, plus money, saving, credit and a riding field. Data and R1_User are both Serializable,
 * so the whole body can be written to ACache as one object with put(key, Serializable) and read
 * back through getAsObject. The data getter returns the same Data that was set, with no copy made
 * here.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class UserInfoModel extends BaseDTOModel {
    /**
     * Serializable because it is cached in ACache under "user_info".
     */
    public static class Data implements Serializable {
        /**
         * Must stay Serializable as long as Data holds it; otherwise writing Data throws and
         * ACache removes the entry.
         */
        public static class R1_User implements Serializable {
            private String nickname;
            private String imageUrl;
            private String phone;
            private String idCard;

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getIdCard() {
                return idCard;
            }

            public void setIdCard(String idCard) {
                this.idCard = idCard;
            }
        }

        private R1_User r1_User;
        private String r2_Money;
        private String r3_Save;
        /**
         * A primitive int, unlike the string fields, so a credit that was never set reads 0 rather
         * than null.
         */
        private int r4_Credit;
        /**
         * Text, not a boolean or an int; compare its value with equals.
         */
        private String r5_Riding;

        public R1_User getR1_User() {
            return r1_User;
        }

        public void setR1_User(R1_User r1_User) {
            this.r1_User = r1_User;
        }

        public String getR2_Money() {
            return r2_Money;
        }

        public void setR2_Money(String r2_Money) {
            this.r2_Money = r2_Money;
        }

        public String getR3_Save() {
            return r3_Save;
        }

        public void setR3_Save(String r3_Save) {
            this.r3_Save = r3_Save;
        }

        public int getR4_Credit() {
            return r4_Credit;
        }

        public void setR4_Credit(int r4_Credit) {
            this.r4_Credit = r4_Credit;
        }

        public String getR5_Riding() {
            return r5_Riding;
        }

        public void setR5_Riding(String r5_Riding) {
            this.r5_Riding = r5_Riding;
        }
    }

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
