/*
 * Reply that carries a list of messages: data wraps r1_MsgList, and each R1_MsgList entry holds a
 * title, an intro, an image URL and detail text as plain strings. Reading a message goes
 * getData(), then getR1_MsgList(), then the entry getters. Nothing here sets a default, so every
 * level is null until it is set.
 */
package com.obroro.baike.model;

import java.util.List;

public class MsgListModel extends BaseDTOModel {
    public static class Data {
        public static class R1_MsgList {
            private String msgTitle;
            private String msgIntro;
            private String imgUrl;
            private String detail;

            public String getMsgTitle() {
                return msgTitle;
            }

            public void setMsgTitle(String msgTitle) {
                this.msgTitle = msgTitle;
            }

            public String getMsgIntro() {
                return msgIntro;
            }

            public void setMsgIntro(String msgIntro) {
                this.msgIntro = msgIntro;
            }

            public String getImgUrl() {
                return imgUrl;
            }

            public void setImgUrl(String imgUrl) {
                this.imgUrl = imgUrl;
            }

            public String getDetail() {
                return detail;
            }

            public void setDetail(String detail) {
                this.detail = detail;
            }
        }

        /**
         * Has no initializer, so it is null rather than an empty list until set; check it before
         * iterating.
         */
        private List<R1_MsgList> r1_MsgList;

        public List<R1_MsgList> getR1_MsgList() {
            return r1_MsgList;
        }

        public void setR1_MsgList(List<R1_MsgList> r1_MsgList) {
            this.r1_MsgList = r1_MsgList;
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
