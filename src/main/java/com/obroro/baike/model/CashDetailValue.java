/*
 * Reply of a paged detail list: data holds the Page state and r1_DetailList, whose entries are
 * parsed as BonusItem records.
 */
package com.obroro.baike.model;

import java.util.List;

public class CashDetailValue extends BaseDTOModel {
    public static class Data {
        private Page page;
        /**
         * Null when the reply omits the list, so callers must check before iterating.
         */
        private List<BonusItem> r1_DetailList;

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }

        public List<BonusItem> getR1_DetailList() {
            return r1_DetailList;
        }

        public void setR1_DetailList(List<BonusItem> r1_DetailList) {
            this.r1_DetailList = r1_DetailList;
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
