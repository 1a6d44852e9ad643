/*
 * Response envelope for paged bonus history. Its Data holds a Page and a list of BonusItem rows.
 * Data is a static nested class, so it can be created without a BonusDetailModel instance, unlike
 * the inner Data classes of the other models.
 */
package com.obroro.baike.model;

import java.util.List;

public class BonusDetailModel extends BaseDTOModel{

    public static class Data {
        Page page;
        List<BonusItem> r1_DetailList;

        public void setR1_DetailList(List<BonusItem> r1_DetailList) {
            this.r1_DetailList = r1_DetailList;
        }
        public void setPage(Page page) {
            this.page = page;
        }

        public List<BonusItem> getR1_DetailList() {
            return r1_DetailList;
        }

        public Page getPage() {
            return page;
        }

    }
    Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
