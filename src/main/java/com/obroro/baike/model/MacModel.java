/*
 * Reply of a bike's lock data: data holds the MAC address string, the key and pass byte arrays and
 * the pureBlue flag.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class MacModel extends BaseDTOModel {
    /**
     * Lock data of one bike. Serializable because it travels in an Intent extra.
     * key (16-byte AES key) and pass (6-byte unlock password) arrive as Base64 strings,
     * which fastjson decodes into the byte arrays.
     */
    public static class Data implements Serializable {
        /**
         * As a static nested class, Data holds no reference to a MacModel, so it serializes on its
         * own.
         */
        private String macaddress;
        private byte[] key;
        private byte[] pass;
        /**
         * A reply without pureBlue leaves it false.
         */
        private boolean pureBlue;

        public String getMacaddress() {
            return macaddress;
        }

        public void setMacaddress(String macaddress) {
            this.macaddress = macaddress;
        }

        /**
         * Returns the held array itself, so a caller that changes its bytes changes the model too;
         * getPass behaves the same.
         */
        public byte[] getKey() {
            return key;
        }

        public void setKey(byte[] key) {
            this.key = key;
        }

        public byte[] getPass() {
            return pass;
        }

        public void setPass(byte[] pass) {
            this.pass = pass;
        }

        public boolean isPureBlue() {
            return pureBlue;
        }

        public void setPureBlue(boolean pureBlue) {
            this.pureBlue = pureBlue;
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
