/*
 * Reply whose data holds only the int r1_Status.
 */
package com.obroro.baike.model;

public class LockStatusModel extends BaseDTOModel {
    /**
     * r1_Status 1 means the lock is open.
     */
    public static class Data {
        /**
         * A reply without r1_Status leaves it 0, which is not 1, so the lock reads as not open.
         */
        private int r1_Status;

        public int getR1_Status() {
            return r1_Status;
        }

        public void setR1_Status(int r1_Status) {
            this.r1_Status = r1_Status;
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
