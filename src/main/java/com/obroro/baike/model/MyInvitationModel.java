/*
 * Reply carrying two strings under data, r1_Invitation and sendnum. Both stay text and are null
 * until set, so callers must null-check them, and parse them before using them as numbers.
 */
package com.obroro.baike.model;

public class MyInvitationModel extends BaseDTOModel {
    public static class Data {
        private String r1_Invitation;
        private String sendnum;

        public String getR1_Invitation() {
            return r1_Invitation;
        }

        public void setR1_Invitation(String r1_Invitation) {
            this.r1_Invitation = r1_Invitation;
        }

        public String getSendnum() {
            return sendnum;
        }

        public void setSendnum(String sendnum) {
            this.sendnum = sendnum;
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
