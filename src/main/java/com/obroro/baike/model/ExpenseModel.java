/*
 * Reply of a paged list: data holds PageBean paging state and R1DetailListBean entries whose
 * logid, addtime, basenum, longtime and num are all strings.
 */
package com.obroro.baike.model;

import java.util.List;

public class ExpenseModel extends BaseDTOModel {
    public static class Data {
        /** Paging state of the list. */
        public static class PageBean extends Page {
        }

        /**
         * addtime is in epoch seconds, longtime the ride length in seconds (an integer).
         */
        public static class R1DetailListBean {
            private String logid;
            /**
             * Parse and multiply by 1000 for Java milliseconds; "90" becomes 90000 ms after the
             * epoch.
             */
            private String addtime;
            /**
             * basenum and num stay as text exactly as the reply sends them.
             */
            private String basenum;
            /**
             * For example "125" is 2 minutes 5 seconds: 125 / 60 = 2 and 125 % 60 = 5.
             */
            private String longtime;
            private String num;

            public String getLogid() {
                return logid;
            }

            public void setLogid(String logid) {
                this.logid = logid;
            }

            public String getAddtime() {
                return addtime;
            }

            public void setAddtime(String addtime) {
                this.addtime = addtime;
            }

            public String getBasenum() {
                return basenum;
            }

            public void setBasenum(String basenum) {
                this.basenum = basenum;
            }

            public String getLongtime() {
                return longtime;
            }

            public void setLongtime(String longtime) {
                this.longtime = longtime;
            }

            public String getNum() {
                return num;
            }

            public void setNum(String num) {
                this.num = num;
            }
        }

        private PageBean page;
        /**
         * Null, not empty, when the reply omits the list.
         */
        private List<R1DetailListBean> r1_DetailList;

        public PageBean getPage() {
            return page;
        }

        public void setPage(PageBean page) {
            this.page = page;
        }

        public List<R1DetailListBean> getR1_DetailList() {
            return r1_DetailList;
        }

        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) {
            this.r1_DetailList = r1_DetailList;
        }
    }

    /**
     * Null when the reply has no data object.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
