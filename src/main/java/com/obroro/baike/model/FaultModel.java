/*
 * Reply of the fault categories: data holds r1_FaultList, each entry pairing a faultId with its
 * faultName.
 */
package com.obroro.baike.model;

import java.util.List;

public class FaultModel extends BaseDTOModel {
    public static class Data {
        /**
         * faultId must be a decimal integer.
         */
        public static class R1_FaultList {
            /**
             * For example Integer.parseInt("12") gives 12, while "12a" or an empty id throws
             * NumberFormatException.
             */
            private String faultId;
            private String faultName;

            public String getFaultId() {
                return faultId;
            }

            public void setFaultId(String faultId) {
                this.faultId = faultId;
            }

            public String getFaultName() {
                return faultName;
            }

            public void setFaultName(String faultName) {
                this.faultName = faultName;
            }
        }

        /**
         * Null, not empty, when the reply omits the list, so iterate only after a null check.
         */
        private List<R1_FaultList> r1_FaultList;

        public List<R1_FaultList> getR1_FaultList() {
            return r1_FaultList;
        }

        public void setR1_FaultList(List<R1_FaultList> r1_FaultList) {
            this.r1_FaultList = r1_FaultList;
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
